package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache store it is given into the named file of the app's storage and broadcasts
 * SAVED, or ERROR when the store is missing or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String ACTION_SAVED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps070.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps070.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.E.L.I.lab.dev3939.andapps070.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives null, which is reported as ERROR.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // The result stays ERROR unless the whole store is written without an exception.
        String action = ACTION_ERROR;
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier file of that name, readable only by this app.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                action = ACTION_SAVED;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        Intent broadcast = new Intent(action);
        // The package limits the broadcast to this app.
        broadcast.setPackage(getPackageName());
        // The file name goes out with both results so that receivers can tell which store it
        // concerns.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
