/*
 * Starts SetRingtoneService with the intent a screen would send, runs it synchronously through
 * Robolectric, and checks the final broadcast along with what the service left in the ringtone
 * settings and the media store. An asset is expected to be copied into the standard folder for
 * each sound type and made the default for that type. A live stream or a missing file has to end
 * in ERROR.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.";

    /** Starts the service with the intent a screen sends and returns the broadcast it ends with. */
    private Intent setSound(AudioItem item, String folder, int type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // startService only records the intent. It is fetched back and handled on this thread by
        // the built IntentService, so the broadcast already exists when this method returns.
        app.startService(intent);
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned, the one the service ends with.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void assetBecomesDefaultRingtoneNotificationAndAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] tone;
        try (InputStream in = app.getAssets().open("tone.wav")) {
            tone = in.readAllBytes();
        }
        // Three parallel arrays: entry i of each belongs to the same sound type.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent result = setSound(new AudioItem("Tone", "tone.wav", "", AudioItem.TrackType.ASSET), "", types[i]);
            assertEquals(P + "RINGTONE_SET", result.getAction());

            // The default URI for the type has to point at a media store row that is flagged for
            // that type, filed under the matching standard folder, and whose data file is a
            // byte-for-byte copy of the asset.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
                assertEquals(dirs[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void liveStreamAndMissingFileEndInError() {
        // The folder is null here; neither a live stream nor a path that does not exist yields a
        // sound, so both calls end in ERROR.
        assertEquals(P + "ERROR", setSound(new AudioItem("Live", "http://localhost:8765/live",
                "", AudioItem.TrackType.STREAM), null, RingtoneManager.TYPE_RINGTONE).getAction());
        assertEquals(P + "ERROR", setSound(new AudioItem("Gone", "/sdcard/none.mp3",
                "", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_ALARM).getAction());
    }
}
