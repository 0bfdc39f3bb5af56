/*
 * An IntentService runs onHandleIntent on its worker thread, one intent at a time. It reads the
 * item, asset folder and sound type from the extras and picks the shared folder and MediaStore
 * flag column for that type. It opens the source through openAudio and streams it with copy,
 * writing either through MediaStore or to a file that is then registered. Only after the copy does
 * it set the default sound and broadcast success.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, a file on the device or a remote file) to the shared Ringtones,
 * Notifications or Alarms folder, registers it with MediaStore and makes it the default sound of
 * the given type. Broadcasts {@link #BROADCAST_RINGTONE_SET}, or {@link #BROADCAST_ERROR} for a live
 * stream or a track that cannot be read.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means TYPE_RINGTONE. Any value other than notification or alarm keeps
        // the ringtone folder and column, but the type itself is still passed unchanged to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The check comes before any I/O, so a live stream writes nothing and inserts no row.
        if (item.trackType.isLive()) {
            broadcastError("A live stream cannot be set as a sound");
            return;
        }
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        // The last segment of the URI path becomes the file or display name, e.g.
        // "sounds/bell.mp3" gives "bell.mp3". It is also the source of the extension used for the
        // MIME type.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // The flag marks the new media row as a ringtone, notification or alarm, matching the
        // chosen folder.
        values.put(column, true);
        Uri sound;
        try {
            // The source is opened before either branch. A missing asset, file or failed fetch
            // then ends in an error broadcast before any row or file is created.
            InputStream in = openAudio(item, folder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the shared folders are written through MediaStore.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Android 10 and later the row is inserted first. The bytes are then written
                // through the URI it returns, and RELATIVE_PATH places the file in the shared
                // folder.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                // Before Android 10 the file is written directly and only then inserted. The DATA
                // column points the MediaStore row at the finished file.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            broadcastError(e.toString());
            return;
        }
        // The new media URI becomes the system default for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);

        Intent intx = new Intent(BROADCAST_RINGTONE_SET);
        intx.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intx);
    }

    /**
     * Asset paths are folder + "/" + uri when the folder is non-empty; remote items are fetched.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "audio" and uri "bell.mp3" open "audio/bell.mp3", while a null
            // or empty folder opens "bell.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            // getInputStream sends the request, and an HTTP error status throws an IOException
            // that onHandleIntent reports as an error.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            return connection.getInputStream();
        }
        // Anything that is neither an asset nor remote is read as a local path taken from the URI.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Both streams are closed in the finally
     * block, so callers hand over ownership of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Carries the message for the live-stream case and the text of any IOException.
     */
    private void broadcastError(String message) {
        Intent intx = new Intent(BROADCAST_ERROR);
        intx.addCategory(Intent.CATEGORY_DEFAULT);
        intx.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intx);
    }
}
