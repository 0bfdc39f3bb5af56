package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other, and broadcasts DOWNLOADING when
 * the transfer starts, then DOWNLOADED, CANCELLED or ERROR. The file is written under a ".part"
 * name and takes its own name only when complete. Without OVERWRITE an existing file is kept
 * and reported as downloaded.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps070.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.E.L.I.lab.dev3939.andapps070.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.E.L.I.lab.dev3939.andapps070.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.E.L.I.lab.dev3939.andapps070.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE";
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and each reads what the other writes.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;
    // uris cancelled while their download waits in the queue
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on arrival, because in the queue it would wait behind the download
     * it is meant to stop. It stops the running download of its uri, or marks a queued one to be
     * skipped; when its own turn in the queue comes it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for the uri now being copied raises the flag that the copy loop polls.
            if ((uri != null) && uri.equals(downloadingUri)) {
                cancelled = true;
            } else if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The cancel still goes to the queue. The service stops only after its newest start id is
        // handled, and that may be this cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        downloadingUri = uri;
        // A cancel that arrived while this request waited is taken up here. Removing it from the
        // set means a later request for the same uri starts without it.
        cancelled = cancelledUris.remove(uri);
        Intent broadcast = new Intent();
        // Limits delivery to this app's own receivers.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        try {
            boolean stopped = cancelled;
            if (!stopped && (intent.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists())) {
                download(intent, uri, part, broadcast);
                // download returns normally when the copy loop stops on a cancel, so the flag is
                // read again to tell a cancel from a complete copy.
                stopped = cancelled;
                // renameTo reports failure by returning false, so it is turned into an IOException
                // to reach the error path, which deletes the part file.
                if (!stopped && !part.renameTo(file)) {
                    throw new IOException("Cannot rename " + part);
                }
            }
            if (stopped) {
                // The file at toPath is never touched here. A request cancelled before it started
                // has no part file, and the delete then does nothing.
                part.delete();
                broadcast.setAction(ACTION_CANCELLED);
            } else {
                broadcast.setAction(ACTION_DOWNLOADED);
                // Autoplay is passed on only with DOWNLOADED, including when an existing file was
                // kept.
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            }
        } catch (IOException e) {
            part.delete();
            broadcast.setAction(ACTION_ERROR);
            // toString carries the exception class as well as its message.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Cleared before the broadcast, so a cancel for this uri arriving from now on is no longer
        // taken as a stop for the finished request.
        downloadingUri = null;
        sendBroadcast(broadcast);
    }

    /**
     * Copies the response into the part file until done or cancelled. Refuses a response that is
     * not 200 or whose type is one of the unacceptable ones.
     */
    private void download(Intent intent, String uri, File part, Intent broadcast) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request. A status other than 200 ends the download as ERROR before any
            // file is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)) {
                // "audio/mpeg; charset=x" gives "audio/mpeg", which is then compared without
                // regard to case.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable type " + mimeType + ": " + uri);
                    }
                }
            }
            // DOWNLOADING is sent only after status and type have passed, so a refused response
            // goes straight to ERROR.
            sendBroadcast(new Intent(broadcast).setAction(ACTION_DOWNLOADING));
            // FileOutputStream truncates any part file left from an earlier attempt.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked between reads. A read that is waiting for data finishes
                // before the cancel takes effect.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            // Runs on every path, including refusals and read errors.
            connection.disconnect();
        }
    }
}
