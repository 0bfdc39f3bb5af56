/*
 * Posted work for an Audio227244 screen: when a track info lookup fails, it removes the progress
 * dialog and shows a long error toast.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.widget.Toast;

//Called if error looking up track info.
final class TrackInfoErrorRunnable implements Runnable {
    final Audio227244 owner;
    
    TrackInfoErrorRunnable(Audio227244 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio227244.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
