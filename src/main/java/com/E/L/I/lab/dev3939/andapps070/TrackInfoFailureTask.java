/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    /**
     * The {@link Audio227242} that created this task
     */
    final Audio227242 owner;

    TrackInfoFailureTask(Audio227242 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
