/*
 * Runs playlist jobs one at a time on the background thread of an IntentService: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources named in the intent,
 * and SAVE writes the in-memory playlist to a file. Each finished job is kept in the static
 * playlist field, which other code reaches through getPlaylist and setPlaylist, and is announced
 * with a broadcast. Every step writes its status to a field and to private shared preferences, so
 * getStatus and the is… helpers can read it from any context. CANCEL is handled in onStartCommand
 * on the main thread. It marks the running loader or expander as cancelled, and the handler checks
 * those flags after its current call returns.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227242_PlaylistManager extends IntentService {
    /**
     * Holds the last loaded or expanded playlist. It is static so it outlives this instance, which
     * the IntentService stops once its queue is empty.
     */
    private static Playlist playlist = null;
    /**
     * These fields are volatile so onStartCommand and onDestroy on the main thread can cancel the
     * job running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and read by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio227242_PlaylistManager() {
        super("Audio227242_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so callers outside the service need no reference to
     * it. It is UNKNOWN until something is written, and valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            cw.getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setPlaylist(Playlist p) {
        playlist = p;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy in both checks, since an EXPAND with SAVE_AFTER_EXPANDING goes on
     * to call savePlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Opens the file, checks its age and reads it only when fresh. It returns null for a stale,
     * missing, failed or cancelled load, and the status tells which; a cancelled open sets no
     * status here, so LOADING stays until onHandleIntent reacts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before open, so the age does not include the time spent
                // opening.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean stale = false;
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. A timestamp in the future
                    // (age < 0) also counts as stale.
                    if (maxAgeMillis > 0) {
                        // With the default day of 86400000 ms, a file stamped 25 hours ago has an
                        // age of 90000000 and is stale, while one stamped 23 hours ago is read.
                        if (age < 0 || age > maxAgeMillis) {
                            stale = true;
                        }
                    }
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Cleared only after the success broadcast, so bad input or a failed write falls through
        // to the error report below.
        boolean error = true;
        if (p != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field; while status is SAVING, onDestroy leaves it alone,
            // so a write is not cancelled.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent i = new Intent();
                i.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                error = false;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Receivers learn the kind of failure from the STATUS extra; filename and playlist id are
     * added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // An open or read in progress is cancelled, unless a save is running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isOpening() || loader.isReading()) {
                // cancel the running loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // cancel the running expansion
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets a starting status before any work, so status queries report the job as
        // busy while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");
                // Defaults to a day when the caller gives no max age.
                long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename goes straight to ERROR_LOADING without touching the
                // file system.
                if (filename != null && ! "".equals(filename)) {
                    boolean error = false;
                    String playlistId = null;
                    
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, since CANCEL can arrive from the main thread
                    // while it runs. Any one of the three flags replaces the result with
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        error = true;
                    }
                    if (error) {
                        broadcastError(filename, playlistId);
                    }
                    else {
                        // A null result that is not a cancel is sent as PLAYLIST_NOT_LOADED,
                        // carrying the status loadPlaylist set, such as STALE or NOT_FOUND.
                        if (p == null) {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                        else if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getPlaylist get the new one.
                            playlist = p;
                            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already in memory; with none, the else branch
                // reports ERROR_EXPANDING with no id.
                Playlist current = playlist;
                Playlist p = null;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // Each resource id defaults to 0 when absent.
                    int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the extra is true and filename is not empty. A
                    // null filename passes this test and is rejected later by savePlaylist.
                    final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this job started ends it here, with no
                    // expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's id, title,
                                // description, category, author and version.
                                Playlist.PlaylistExpander ex = expander;
                                ex.description = current.description;
                                ex.category = current.category;
                                ex.author = current.author;
                                ex.version = current.version;
                                // A null result from build is reported as ERROR_EXPANDING below.
                                p = ex.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over the result: a built playlist is dropped and
                    // the stored one is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = p;
                            i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(i);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // moving status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getPlaylist would return now; with no playlist in memory,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy runs the same cancellation checks again.
                stopSelf();
            }
        }
        // The call to super still queues every intent, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
