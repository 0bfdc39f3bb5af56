/*
 * Keeps an in-memory map of audio cache entries keyed by URL, and drives three helper services
 * around it: a file downloader, a saver that writes the map to a named file, and a loader that
 * reads one back. Requests arrive as start intents or as direct calls from bound clients. The
 * service passes them on as intents and learns of results through three receivers registered in
 * onCreate, which update entry status and rebroadcast app-level events. A cache file switch saves
 * the current file first and loads the new one after the saver reports back. savingFileName,
 * loadingFileName and pendingFileName carry that sequence between calls.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.E.L.I.lab.dev3939.andapps070.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps070.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating each store method to the held map. Each method returns
 * a fallback value (empty item, empty string, false or NONE) once the map has been set to null in
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * App-level broadcast actions sent by this service. Each is sent with CATEGORY_DEFAULT, so a
     * receiver's filter must also list that category for the broadcast to match.
     */
    public static final String INTENT_FILTER_ERROR = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.ERROR";
    public static final String INTENT_FILTER_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.DOWNLOADING";
    public static final String INTENT_FILTER_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.DOWNLOADED";
    public static final String INTENT_FILTER_CANCELLED = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.CANCELLED";
    public static final String INTENT_FILTER_DELETED = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.DELETED";
    public static final String INTENT_FILTER_ALREADY_IN_CACHE = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String INTENT_FILTER_STATUS_CHANGE = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Start actions handled by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted there
     * but lead to no work.
     */
    private static final String ACTION_START = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.LOAD_CACHE";
    /**
     * Result actions. The SAVER_ and LOADER_ ones are matched by saverReceiver and loaderReceiver,
     * while AUDIO_CACHE_SAVED and AUDIO_CACHE_LOADED are what this service sends on after a
     * matching result.
     */
    private static final String ACTION_SAVER_SAVED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_AUDIO_CACHE_SAVED = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.SAVED";
    private static final String ACTION_LOADER_LOADED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_SAVER_CANCELLED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_AUDIO_CACHE_LOADED = "com.E.L.I.lab.dev3939.andapps070.AudioCache.broadcast.LOADED";
    private static final String ACTION_LOADER_CANCELLED = "com.E.L.I.lab.dev3939.andapps070.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_SAVER_ERROR = "com.E.L.I.lab.dev3939.andapps070.AudioCacheSaver.broadcast.ERROR";
    private static final String ACTION_LOADER_ERROR = "com.E.L.I.lab.dev3939.andapps070.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_SET_ITEM = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DELETE";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps070.extra.FILENAME";
    /**
     * EXTRA_AUDIO_CACHE carries the whole map as a parcelable in both directions: out to the
     * saver, and back in the loader's LOADED result.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.E.L.I.lab.dev3939.andapps070.extra.AUDIO_CACHE";
    private static final String EXTRA_OVERWRITE = "com.E.L.I.lab.dev3939.andapps070.extra.OVERWRITE";
    private final Handler handler = new Handler();
    /**
     * Name of the cache file last reported as loaded. It stays empty until the first LOADED
     * result, and while empty, loadCacheIndex loads at once instead of saving first.
     */
    private String cacheFileName = "";
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file waiting to be loaded once the current save reports back. It is empty when no
     * switch is waiting.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSave refuses to start a second save under the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private boolean isSaving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. It plays the same role for loadCache and the loader receiver
     * that savingFileName plays for saving.
     */
    private String loadingFileName;
    private boolean isLoading;
    /**
     * Starts as a fresh map. It is replaced wholesale by a LOADED result and set to null in
     * onDestroy, which is why every delegating method checks it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * On API 33 (TIRAMISU) and later, the receiver is registered as not exported, so broadcasts
     * from other apps do not reach it. Earlier versions have no such flag and use the two-argument
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map and the target name to the saver service. It does nothing for a null or
     * empty name, a null map, or a name equal to the save already in flight. A different name
     * overwrites savingFileName, so results for the earlier save are then ignored by the receiver.
     * The cast holds because cache is only ever assigned an AudioCacheMap in this class.
     */
    private void startSave(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(savingFileName))) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saver.putExtra(EXTRA_FILENAME, fileName);
            isSaving = true;
            savingFileName = fileName;
            startService(saver);
        }
    }

    @Override
    public final CacheItem getItem(String url) {
        return (cache != null ? cache.getItem(url) : CacheItem.empty());
    }

    @Override
    public final String getDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    @Override
    public final void setProgressAndStatus(String url, int progress, CacheState status) {
        if (cache != null) cache.setProgressAndStatus(url, progress, status);
    }

    @Override
    public final void setStatus(String url, CacheState status) {
        if (cache != null) cache.setStatus(url, status);
    }

    @Override
    public final void setFilePath(String url, String filePath) {
        if (cache != null) cache.setFilePath(url, filePath);
    }

    @Override
    public final void setDownloaded(String url, boolean isDownloaded) {
        if (cache != null) cache.setDownloaded(url, isDownloaded);
    }

    /**
     * Returns true when the request was handled, meaning either the entry is already cached with
     * its file on disk, or the downloader was started. It returns false for a null or empty uri, a
     * null map, or no network. Example: with overwrite false, isCached true and the file present,
     * the status becomes READY, ALREADY_IN_CACHE is broadcast with path and autoplay, and the
     * network is never checked. If the cached file has vanished, control falls through to a fresh
     * download.
     */
    public final boolean download(final String uri, boolean overwrite, final boolean autoplay) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if ((!overwrite) && (cache.isCached(uri))) { //Already cached
                String filePath = cache.getFilePath(uri);
                File f = new File(filePath);
                if (f.exists()) {
                    cache.setStatus(uri, CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_FILTER_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // QUEUED is set before the downloader starts, so cancelDownload already accepts this
            // entry. The mkdirs result is not checked, so an existing directory does not stop the
            // download.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(uri, CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The generated name is stored as the entry's file path, and TO_PATH is then read
                // back through getFilePath. The downloader therefore writes to the path the map
                // reports, rather than to the bare generated name.
                String fileName = cache.generateFileName(uri);
                cache.setFilePath(uri, fileName);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                downloader.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH", cache.getFilePath(uri));
                // The downloader is given an audio Accept header and a list of unacceptable MIME
                // types holding text/html.
                downloader.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", autoplay);
                downloader.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps070.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra, for results that give no message
     * to pass on.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_FILTER_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as the enum constant's name string, with the entry URL in the FILE extra.
     */
    final void broadcastStatusChange(String url, CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_FILTER_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.STATUS", status.name());
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FILE", url);
        sendBroadcast(broadcast);
    }

    /**
     * Read-only queries on the map. Each returns false, NONE or an empty string when the map is
     * null.
     */
    @Override
    public final boolean contains(String uri) {
        return (cache != null ? cache.contains(uri) : false);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null ? cache.isCached(uri) : false);
    }

    @Override
    public final CacheState getStatus(String uri) {
        return (cache != null ? cache.getStatus(uri) : CacheState.NONE);
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null ? cache.getFilePath(uri) : "");
    }

    @Override
    public final String getFileName(String audioFileName) {
        return (cache != null ? cache.getFileName(audioFileName) : "");
    }

    @Override
    public final String generateFileName(String url) {
        return (cache != null ? cache.generateFileName(url) : "");
    }

    /**
     * Uses the same guard as startSave: it skips a null or empty name, a null map, or a load of
     * the same name already in flight. Clearing a matching pendingFileName here stops the saver
     * receiver from starting this load a second time. cacheFileName is not set here, only when the
     * loader reports LOADED.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(loadingFileName))) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, fileName);
            isLoading = true;
            loadingFileName = fileName;
            startService(loader);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles three cases. With no file loaded yet, it loads directly. With a different file
     * loaded, it records the new name and saves the current file first, and the saver's result
     * (saved, cancelled or error) then starts the load. With the same file, nothing loads and any
     * waiting switch is dropped. Example: cacheFileName "a.dat", call with "b.dat", gives
     * pendingFileName "b.dat" and a save of a.dat. When SAVED arrives, loadCache("b.dat") runs. An
     * empty name does nothing.
     */
    public final void loadCacheIndex(String fileName) {
        if (fileName.length() > 0) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(cacheFileName)) {
                    pendingFileName = fileName;
                    startSave(cacheFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The entry's status changes later,
     * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if ((cache != null) && ((uri != null) && (uri.length() > 0))) {
            CacheState status = cache.getStatus(uri);
            if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever a cached entry was found, even if its path is empty or the deletion
     * later fails. The deletion outcome arrives only as a DELETED or ERROR broadcast. It also
     * returns false, without touching anything, when NetworkChecker reports no network.
     */
    public final boolean deleteCache(final String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String filePath = cache.getFilePath(uri);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            // The deletion runs through FileDeleter with this path, and its
                            // callback reports success or failure. On success the entry stays in
                            // the map, but it is marked not downloaded with status READY, so a
                            // later download call fetches it again.
                            new FileDeleter(new DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheState.READY);
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(INTENT_FILTER_DELETED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH", filePath);
                                        sendBroadcast(broadcast);
                                    } else {
                                        // The error text comes from a string resource filled with
                                        // the path, while FILE carries the URI so receivers can
                                        // match the entry.
                                        String message = getString(R.string.unable_to_delete_file, filePath);
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(INTENT_FILTER_ERROR);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE", message);
                                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FILE", uri);
                                        sendBroadcast(broadcast);
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so the entry is reset the same way as
                            // after a successful delete, but no DELETED broadcast is sent.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for both saver and loader cancellations. The extra carries the cache file name, not an
     * entry URL.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_FILTER_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder wrapping this instance, so bound clients call download,
        // deleteCache and the store methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * The map is recreated when it is null or is the shared AudioCacheMap.EMPTY instance, compared
     * by reference. The listener then turns every status change into a STATUS_CHANGE broadcast and
     * passes it on to the client listener.
     */
    @Override
    public void onCreate() {
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChange(String url, CacheState status) {
                broadcastStatusChange(url, status);
                if (listener != null) {
                    listener.onStatusChange(url, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, so a repeated
        // onCreate on the same instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Registering the saver and loader receivers also clears the in-flight names, so a new
        // instance starts with no save or load recorded.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(ACTION_SAVER_SAVED);
            saverFilter.addAction(ACTION_SAVER_CANCELLED);
            saverFilter.addAction(ACTION_SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(ACTION_LOADER_LOADED);
            loaderFilter.addAction(ACTION_LOADER_CANCELLED);
            loaderFilter.addAction(ACTION_LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, which clears savingFileName. The closing save of
     * cacheFileName is therefore not blocked by the guard, and it is skipped only when no file was
     * ever loaded. Its result can no longer reach this instance. The map is handed to the saver
     * before the listener is detached and the field is nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        startSave(cacheFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent's action. For save and load without a file name, a fixed default
     * cache file name is used. START_NOT_STICKY means the system does not restart the service on
     * its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.E.L.I.lab.dev3939.andapps070_cache.dat";
            }
            startSave(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.E.L.I.lab.dev3939.andapps070_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Overwrite and autoplay default to false when the extras are absent.
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps downloader broadcasts onto entry statuses. A result for a URI not in the current map is
     * ignored, for example after a load has replaced the map. The DOWNLOADING test is a separate
     * if rather than part of the else-if chain, but an intent has one action, so at most one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH");
                        // The status is set before the app-level DOWNLOADING broadcast, which
                        // forwards the downloader's target path.
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_FILTER_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH", filePath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        String filePath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH");
                        // The downloaded flag is set before the status, so it is already true when
                        // the status changes to DOWNLOADED. The autoplay flag set in download
                        // comes back through the downloader's intent.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_FILTER_DOWNLOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", uri);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TO_PATH", filePath);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        // Only the status changes here, and no app-level CANCELLED broadcast is
                        // sent for a download.
                        cache.setStatus(uri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps070.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast. Without one, the generic error broadcast is sent.
                        cache.setStatus(uri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(INTENT_FILTER_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FILE", message);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming the file currently being saved, so results from a superseded
     * save are dropped. Every outcome clears the saving state before any waiting load starts.
     * Clearing it first means a later save of the same name is no longer blocked.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // The saver's result is sent on under this service's own SAVED action, so app
                    // code listens only to this service.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_AUDIO_CACHE_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                    isSaving = false;
                    savingFileName = "";
                    // A switch requested through loadCacheIndex waits for the old cache file to finish
                    // saving before the new one is loaded. The same step follows a cancel or an
                    // error below, so a failed save never blocks the switch.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (ACTION_SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // A cancelled save is reported with the shared cancel broadcast, which carries
                    // the cache file name.
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (ACTION_SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // A failed save produces the generic error broadcast with no file name.
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result replaces the whole map with the parcelled one and records its file name as
     * current. Entries from the previous map are gone, so downloader results for URLs missing from
     * the new map are then ignored. Cancel and error results leave cacheFileName and the map
     * unchanged, so the previous file stays current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    cacheFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // This covers a switch to the same file requested again while it was loading.
                    // loadCacheIndex then sets pendingFileName and saves the old file, and
                    // clearing it here stops that save's result from loading the file a second
                    // time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The listener is attached again because the new map object arrived from a
                    // parcel without the one set in onCreate.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChange(String url, CacheState status) {
                            broadcastStatusChange(url, status);
                            if (listener != null) {
                                listener.onStatusChange(url, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_AUDIO_CACHE_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                    // The load state is cleared only after the LOADED broadcast has gone out, so a
                    // loadCache call made during that broadcast for the same name is still
                    // refused.
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
