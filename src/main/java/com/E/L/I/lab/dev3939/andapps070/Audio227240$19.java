package com.E.L.I.lab.dev3939.andapps070;

import android.widget.Toast;

final class Audio227240$19 implements Runnable {
    final Audio227240 audio;

    Audio227240$19(Audio227240 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The waiting dialog is closed first so the failure toast is not hidden behind it.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
