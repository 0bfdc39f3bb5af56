package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache store from the named file of the app's storage and broadcasts LOADED with it,
 * or ERROR when the file cannot be read. A file that does not exist yet loads as an empty store,
 * which is saved under that name later.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_LOADED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps070.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps070.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.E.L.I.lab.dev3939.andapps070.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Starts empty so that a file that does not exist yet yields an empty store.
        AudioCacheMap cache = new AudioCacheMap();
        String action = ACTION_LOADED;
        // try-with-resources closes the stream whether reading succeeds or fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            cache.read(in);
        } catch (FileNotFoundException e) {
            // not saved yet: the empty store
        } catch (IOException e) {
            // Any other read failure, such as a truncated file, reports ERROR; the partly read
            // entries are not sent.
            action = ACTION_ERROR;
        }
        Intent broadcast = new Intent(action);
        // The package limits the broadcast to this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The store is attached only to LOADED; ERROR carries just the file name.
        if (action.equals(ACTION_LOADED)) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }
}
