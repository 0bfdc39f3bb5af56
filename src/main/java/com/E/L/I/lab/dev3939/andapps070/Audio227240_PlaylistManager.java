package com.E.L.I.lab.dev3939.andapps070;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A basic {@link IntentService} implementation which can perform various
 * playlist loading / saving / expanding actions asynchronously.
 * <p/>
 * Actions supported:
 * <dl>
 *     <dt>{@link #ACTION_LOAD}</dt>
 *     <dd>Deserializes a playlist from a file</dd>
 *     <dt>{@link #ACTION_EXPAND}</dt>
 *     <dd>Expands the current playlist using the file, title, description and
 *     track type string arrays given as resource IDs</dd>
 *     <dt>{@link #ACTION_SAVE}</dt>
 *     <dd>Serializes the current playlist to a file</dd>
 *     <dt>{@link #ACTION_CANCEL}</dt>
 *     <dd>Cancels any in-progress load / save / expand operation</dd>
 * </dl>
 * Parameters to these actions are passed as intent extras.
 *
 * @see IntentService
 */
public class Audio227240_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist.
     */
    public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.LOAD";
    /**
     * Action to expand the current playlist.
     */
    public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.EXPAND";
    /**
     * Action to save the current playlist.
     */
    public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.SAVE";
    /**
     * Action to cancel an in-progress load / save / expand.
     */
    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.CANCEL";
    
    /**
     * Intent extra for specifying the path to the playlist file.
     */
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra for specifying the resource IDs of the string arrays to get data from
     * during a playlist expansion.
     */
    public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource IDs of the title, description and track type string arrays read during expansion; a
     * missing extra reads as 0, which getStringArray cannot resolve.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Id of the playlist an expand or error concerns; carried on the expanded and error
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Intent extra for specifying the maximum age of a playlist we will load (default 24 hours).
     * An attempt to load a playlist older than this sets the status {@link PlaylistStatus#STALE}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Whether a playlist should be saved after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extra for backchannel communication. String associated with key should be one of
     * the constants of the {@link PlaylistStatus} enumeration.
     */
    public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the private preferences file holding the last status, so other components can read
     * it through readStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Intent action to signal that a playlist has been successfully loaded from file. Extras: <br/>
     *     {@link #EXTRA_FILENAME}
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when a load finishes without a playlist (stale, missing or unreadable); carries
     * EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent on failure or cancellation; carries EXTRA_STATUS and, when known, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.ERROR";

    /**
     * Sent after expansion replaces the current playlist; carries EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // the loaded playlist
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * assigns and uses these fields.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a cancel request and never reset in this instance, so once set, later load and
     * expand requests in the same instance are treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.  
     */
    public Audio227240_PlaylistManager() {
        // The string names the worker thread.
        super("Audio227240_PlaylistManager");
        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale or the open was cancelled or
     * failed; the status records which. A maxAgeMillis of 0 or less disables the age check.
     * Example: with the default 86400000 ms, a file stamped 25 hours ago is STALE, and so is one
     * stamped in the future (negative age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result; 
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored name is no
     * longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or null playlist records ERROR_SAVING and broadcasts an error
     * instead of writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intxSaved = new Intent();
                    intxSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intxSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intxSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intxSaved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Commits synchronously so readStatus in another component sees the new value as soon as this
     * returns; this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // store in preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intxError = new Intent();
        intxError.setAction(BROADCAST_ERROR);
        intxError.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers must set the error status before
        // calling this.
        intxError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intxError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intxError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intxError);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading and as saving, since an expansion may end in a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // stop loading /saving /expanding as necessary:
        if (status != PlaylistStatus.SAVING) { // leave an in-progress save running
            if (fileLoader != null && (fileLoader.isOpening() || fileLoader.isReading())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each load, expand and save first records its in-progress status so the static is*
            // checks reflect work queued on this thread.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                //  get extras specifying filename and maximum age the playlist can be
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Checks cancellation after the load returns, so a cancel that arrives
                    // mid-load discards even a successfully read playlist.
                    if (!cancelled && !(fileLoader != null && fileLoader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent intxLoaded = new Intent();
                                intxLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intxLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loaded);
                                intxLoaded.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intxLoaded);
                            }
                        } else {
                            Intent intxNot = new Intent();
                            intxNot.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intxNot.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            intxNot.putExtra(EXTRA_STATUS, status.name());
                            intxNot.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intxNot);
                        } 
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = getCurrentPlaylist();
                if (original != null) {
                    Resources resources = null;
                    // Kept so error broadcasts can name the original playlist after the expander
                    // has run.
                    final String originalId = original.id;
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this check; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null && (resources = getResources()) != null) {
                        // The expanded playlist keeps the original id and title, so
                        // EXTRA_PLAYLIST_ID on the expanded broadcast matches the playlist that
                        // was expanded.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesRes);
                            final String[] titles = resources.getStringArray(titlesRes);
                            final String[] descs = resources.getStringArray(descRes);
                            final String[] types = resources.getStringArray(trackTypesRes);
                            expander.description = original.description;
                            expander.category = original.category;
                            expander.author = original.author;
                            expander.version = original.version;
                            result = expander.addTracks(files, titles, descs, types).build();
                        }
                    } 
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            // set current playlist and broadcast that we expanded
                            Intent intxExpanded = new Intent();
                            intxExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intxExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // see the expanded one.
                            setCurrentPlaylist(result);
                            intxExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(intxExpanded);
                        } 
                        // serialize to file
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is broadcast, so a failed save follows with its
                            // own error broadcast.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no need to do anything here, in onStartCommand these get intercepted
            }
        }
    }
    
    /* 
     * Cancel requests are handled here, ahead of the worker queue: the running loader and
     * expander are told to stop and a volatile flag lets in-progress work quit early.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, ahead of queued intents, so a cancel reaches work already
        // running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    // set loader state to cancelled, don't wait for it
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                    
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stops the service, which triggers onDestroy; the cancel intent is still passed
                // on to the worker queue below, where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
