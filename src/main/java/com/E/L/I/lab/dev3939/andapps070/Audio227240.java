package com.E.L.I.lab.dev3939.andapps070;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons and as the adapter's
 * item-click and context-menu listener, so the adapter calls playTrack and onCreateContextMenu
 * with a row index that equals the playlist index.
 */
public class Audio227240 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog: 2 is
     * the details dialog and 3 the indeterminate progress dialog whose preparation starts the
     * lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ringtone types sent to SetRingtoneService and turned into a display name by
     * getRingtoneTypeName; the values are 1, 2 and 4, and any other value makes
     * getRingtoneTypeName throw.
     */
    private static final int SET_ANY_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 4;
    /**
     * Storage permission request codes; each is mapped back to a ringtone type on its way to
     * setAsRingtoneType, and the mapping is not the identity: request code 3 becomes type 4
     * (SET_ALARM_SOUND).
     */
    private static final int PERMISSIONS_REQUEST_SET_AS_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_AS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * moves on to the storage permission step for the pending track.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int MENU_CATEGORY_SET_RINGTONE = 1;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id while the item id
     * carries the playlist index. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6, each only
     * when its flag allows it.
     */
    private static final int MENU_CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CATEGORY_SET_ALARM_SOUND = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    private static final int MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CATEGORY_DOWNLOAD = 12;
    private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CATEGORY_PLAY_TRACK = 14;
    private static final int MENU_CATEGORY_RESTART_TRACK = 15;
    private static final int MENU_CATEGORY_PAUSE_TRACK = 16;
    private static final int MENU_CATEGORY_STOP_TRACK = 17;
    private static final int MENU_CATEGORY_REWIND_TRACK = 18;
    private static final int MENU_CATEGORY_UNLOAD_TRACK = 19;
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; the list position
     * and playback state go instead to getPreferences, the activity's own preferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps070.AudioActivity";
    /**
     * Keys under which the enum names of the shuffle and repeat modes are stored; they are read
     * back with valueOf, so a stored string must match a constant name exactly.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written by savePlaylistState; LIST_INDEX is read
     * back by refreshPlaylistView to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Reported as the analytics activity type and used to form the event name, which comes out as
     * "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";
    // Colors
    private int toolbarColor;
    /**
     * -1 means no app name id is set yet; onCreate then fills in the default id, which share falls
     * back to when a track has nothing to describe.
     */
    int appNameId = -1;
    // Permissions
    private int pendingPermissionRequestCode = -1;
    /**
     * With pendingPermissionRequestCode, remembers which set-as request is waiting and for which
     * row while dialogs, the settings screen and the permission prompt run; -1 in both means
     * nothing is pending, and every path through the flow resets both.
     */
    private int pendingTrackIndex = -1;
    // State
    private StreamType streamType = StreamType.STREAM;
    // Widgets
    private Toast toast = null;
    /**
     * Text views and buttons are looked up lazily on first use and cached; each user checks for
     * null because the music controls come from a ViewStub that may not be inflated.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tints start at the same value and are replaced by applyThemeColors; the inactive tint
     * is derived from the active one when the toolbar has a theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    // Audio service
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is issued and cleared only in onStop, so onStart does not bind a
     * second time while a bind is pending, and onStop unbinds even when the connection has not
     * arrived yet.
     */
    private boolean serviceStarting = false;
    /**
     * Once bound, the binder yields the AudioService instance; the callback then refreshes the
     * seek bar, resumes blinking if paused, reconciles the local playlist with the one the service
     * holds, and redraws both indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service, we will be given an IBinder that is really a
            // ServiceBinder that we can use to get directly to our own
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // We can now finish initializing the seek bar.
            updateSeekBar();
            // If the player is paused, start the blink handler.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Sync the playlist with the service, then play the track at index 0
            // if a refresh is pending.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means the service has nothing to keep, so
                // the local playlist is handed over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The previously playing playlist was released, so recreate it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else
                {
                    // The playlists should be identical, but let's check.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Perhaps the playlist has changed since the service was started.
                        playlist = servicePlaylist;
                        // We don't want the playlist startIndex to accidentally override the current index.
                        audioService.startIndex = 0;
                        // This should already be false, but set it anyway.
                        audioService.setPlayOnLoad(false);
                        // The adapter is pointed at the service's playlist object, so rows show
                        // the index and state the service is actually using.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh starts the first track now that the service is available;
                // clearing the flag keeps it from firing twice.
                if (pendingRefresh) {
                    playPlaylistItem(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the persisted modes, which loadShuffleMode and
            // loadRepeatMode prefer over the playlist or the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it, and most code checks audioService rather than serviceBound.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    // Audio cache service
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheBinding;
    /**
     * On connect, the cache service is asked to load its index from "Audio227240_cache.dat"; after
     * that, direct calls such as download and deleteCache are used instead of intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service, we will be given an IBinder that is really a
            // ServiceBinder that we can use to get directly to our own
            // AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Now open the cache store.
            audioCacheService.loadCacheIndex("Audio227240_cache.dat");
        }

        // Clears the bind flag and cacheBinding; audioCacheService keeps its last reference.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered in onStop; a null field means the receiver is not
     * registered, which is what keeps onStart from registering it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Cache refresh
    private CacheRefreshTask cacheRefreshTask;
    // Playlist settings
    private boolean playlistExpandable;
    // Blink timer
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label while paused: with blinkVisible false the label is
     * hidden and the flag becomes true, so the next tick shows it again, giving a blink; the timer
     * is started on Paused and stopped on the other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Handler for posting work to the UI thread.
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label; it stops re-posting itself as soon as isPlaying is false, and updateSeekBar starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, and the label then shows "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Continue checking position every second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    // View state
    private int displayRotation = -1;
    /**
     * Records that the refresh progress should appear once the options menu exists, for when
     * expansion starts before refreshMenuItem has been set; saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    // Track info dialog
    private View trackInfoView;
    /**
     * True while the details dialog is showing; it is saved across recreation, and when set it
     * makes onCreate force a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the details dialog's sections; onPrepareDialog hides any section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the details dialog, saved from the live view in onSaveInstanceState and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Saved as a Parcelable under "GettingTrackInfo" when non-null, so a recreated activity knows
     * a lookup was interrupted.
     */
    AudioItem pendingTrackItem; // used while getting track info, null after
    /**
     * The running lookup task; cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose status lookup failed; isNewStreamUri returns false for it so it is not
     * looked up again, and volatile makes a write from the lookup listener visible to the UI
     * thread whatever thread the listener runs on.
     */
    volatile String lastBadStreamUri;
    // Context menu and share options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and the matching handlers; with the values
     * set here only sharing is offered.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;
    /**
     * When true, the first track is played as soon as the service and playlist allow; consumed by
     * refreshPlaylistView or onServiceConnected.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;
    // Current playlist
    private Playlist playlist;
    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved first visible row and to read it back when saving.
     */
    protected LinearLayoutManager layoutManager;
    // Widgets
    private MenuItem refreshMenuItem;
    /**
     * Nulled by playPlaylistItem and onStop, which makes updateSeekBar read the title from the
     * service again, because it only sets the title while this field is null.
     */
    private TextView titleView;
    /**
     * Looked up afresh by updateSeekBar and nulled in onStop; progressRunnable checks it for null,
     * so a posted poll does nothing once the activity has stopped.
     */
    private SeekBar seekBar;
    /**
     * Last text shown as the title, kept even when the view is missing so it survives recreation
     * through the saved state.
     */
    private String statusText;
    // Parent navigation helper
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    private static boolean firstLaunch = true;

    /**
     * Builds the "listening to" text for sharing; an item without a title falls back to its URI
     * alone, and a null item or one with neither yields an empty string.
     */
    private String describeItem(final AudioItem item)
    {
        // Built up piece by piece; an empty result tells the caller to fall back to sharing the
        // app name.
        String description = "";

        // The loop runs once; each early case uses break to jump to the single return at the end.
        do
        {
            if (item == null) {
                break;
            }
            // A titleless item is described by its URI alone and skips the artist, album and year
            // part.
            if (item.title == null || item.title.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
                break;
            }
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present parts are joined with ", " inside brackets: title "Song" with artist "A" and
            // year "1999" but no album gives "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";
                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    description += year;
                }
                description += ")";
            }
            // Remote items also append their URI after a space, so "Song (A, 1999)" becomes that
            // text, a space and the URI.
            if (item.isRemote())
            {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } while (false);
        // The listening_to string wraps the description; an empty description stays empty instead
        // of producing a string with nothing after it.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * First step of the set-as flow after write settings: records the pending request, then either
     * explains, asks for storage permission, or sets the sound at once; an answer to the request
     * arrives in onRequestPermissionsResult, which reads the stored track index.
     */
    private void requestStoragePermissionForSet(int permissionsRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionsRequestCode;
        pendingTrackIndex = trackIndex;
        // Storage write permission is needed before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the platform asks for a rationale, the request is issued only after the
                // user confirms, using the stored code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // The same listener serves both buttons, so the button id decides;
                                // a negative answer falls through to default and clears the
                                // pending request.
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio227240.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog clears the pending request just as
                                // Cancel does.
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionsRequestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionsRequestCode)
            {
                // Permission is already held, so the request code is turned straight into a
                // ringtone type: 1 to SET_ANY_RINGTONE, 2 to SET_NOTIFICATION_SOUND, 3 to
                // SET_ALARM_SOUND (value 4).
                case PERMISSIONS_REQUEST_SET_AS_RINGTONE:
                    setAsRingtoneType(trackIndex, SET_ANY_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_AS_NOTIFICATION:
                    setAsRingtoneType(trackIndex, SET_NOTIFICATION_SOUND);
                    break;
                case PERMISSIONS_REQUEST_SET_AS_ALARM:
                    setAsRingtoneType(trackIndex, SET_ALARM_SOUND);
                    break;
            }
            // No permission callback will follow on this path, so the pending state is cleared
            // here.
            pendingPermissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.LOAD",
                null, this, Audio227240_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", "Audio227240_playlist.json");
        // A saved playlist older than this many milliseconds is not accepted; 0 forces a fresh
        // expansion and a day lets a recent copy be reused.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a stream status lookup, also called directly with LookupResult.empty() when the URI
     * failed before; the task fields are cleared at once, and the dialog work is posted so it runs
     * on the UI thread.
     */
    private void loadTrackInfo(final AudioItem item, final LookupResult result)
    {
        // Dismiss the dialog and load it up with track info.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posting defers the dialog swap to a later message on the main thread, whichever
            // thread called in.
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Removing rather than dismissing drops the cached progress dialog, so the
                    // next showDialog builds and prepares it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Sections are split with the platform's line separator.
                    String lineSeparator = System.getProperty("line.separator");
                    // The empty() sentinel is compared by identity, so only that exact instance
                    // counts as "no result".
                    if (result != null && result != LookupResult.empty())
                    {
                        // With a song title the dialog title gets two lines: item "Radio" and song
                        // "Live Set" give "Radio", a blank line, then "Live Set".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status is treated as a flag, nonzero meaning online.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        // Without a usable result only the item's own title is shown and the
                        // stream status section is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no tag fields, so artist, album and year are emptied
                    // and their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: drops the pending item and the task.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A dialog for a new lookup starts at the top.
     */
    void bindTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    static final class HtmlLookupListener implements HtmlTrackInfoTask.LookupListener {
        final Audio227240 audio;
        final AudioItem item;

        HtmlLookupListener(Audio227240 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onLookupResult(LookupResult result) {
            // Hands a successful stream lookup to loadTrackInfo, which posts the dialog work to
            // the UI thread.
            this.audio.loadTrackInfo(this.item, result);
        }

        @Override
        public final void onLookupError(String streamUri, int errorCode) {
            // Only errors -3 and -1 keep the stream URI; other codes are ignored.
            switch (errorCode) {
                case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
                case HtmlTrackInfoTask.ERROR_FETCH:
                    // Remembering the URI makes isNewStreamUri false for it, so a later request
                    // for this stream shows the item's own data without a lookup.
                    this.audio.lastBadStreamUri = streamUri;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the result of the asset and local lookups and shows the details dialog filled from
     * the tags returned, calling the activity directly rather than through the handler.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio227240 audio;
        final AudioItem item;

        TrackInfoCallback(Audio227240 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo details) {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.clearTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with artist, album and year sections hidden.
            if (details != null) {
                this.audio.trackInfoArtist = details.artist;
                this.audio.trackInfoAlbum = details.album;
                this.audio.trackInfoYear = details.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.bindTrackInfo();
            this.audio.showingTrackInfo = true;
            // Rebinds the adapter to the current playlist and restores the saved list position.
            this.audio.refreshPlaylistView();

            // The details dialog is shown last, after every field it reads in onPrepareDialog has
            // been set.
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the user still gets a details dialog holding only
     * the item's title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio227240 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio227240 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // The progress dialog is removed before the details dialog is shown so the two are not
            // on screen together.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.clearTrackInfo();
            this.audio.refreshPlaylistView();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;

            this.audio.bindTrackInfo();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it removes the progress
     * dialog and reports that no details are available.
     */
    static final class NoTrackRunnable implements Runnable {
        final Audio227240 audio;

        NoTrackRunnable(Audio227240 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // SEQUENTIAL and any other mode set the shuffle icon with the inactive tint; SHUFFLE
            // only switches the tint to active and keeps the drawable already set.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode, and shows the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        Playlist servicePlaylist = null;

        // Shuffling the local playlist happens first, so the content comparison below sees the
        // local playlist already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The mode always reaches the service's playlist when one exists, even when it holds a
        // different playlist.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean doShuffle = true;
                // A service playlist with the same content as the local one, which can be the same
                // object after onServiceConnected, is not shuffled a second time.
                if (playlist != null && servicePlaylist.isSameContent(playlist)) {
                    doShuffle = false;
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Persist the playlist mode.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so loadShuffleMode can read it back with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously and returns a success flag, which is not checked
                // here.
                editor.commit();
            }
        }

        // Show the message.
        if (toastMessage != null && toastMessage.length() > 0) {
            // Menu callers pass null, so only button taps produce a toast.
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
            // the active tint, and ALL_TRACKS the repeat icon with the active tint.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, persists
     * the mode under REPEAT_MODE and toasts when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        // The service is updated through its setter while the local playlist's field is set
        // directly; both updates are skipped when their target is null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Persist the repeat mode.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show the message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(
            final String title,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the button id; the
        // cancel listener covers back and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the argument is true and the service holds this
        // playlist: playback of another playlist still shows the play button here.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewStreamUri(String uri)
    {
        // A null URI never counts as new; otherwise any URI other than the last failed one does,
        // so with no failure recorded every non-null URI is new.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private void requestWriteSettingsPermission(int permissionsRequestCode, int trackIndex) {
        pendingPermissionRequestCode = permissionsRequestCode;
        pendingTrackIndex = trackIndex;
        // Asks before leaving the app for the system screen that grants permission to modify
        // system settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps070"));
                                // The result comes back to onActivityResult with
                                // REQUEST_WRITE_SETTINGS, which continues with the storage
                                // permission step if the permission is now held.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later settings result
                                // does nothing.
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(final String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            // A single Toast is reused, so each new message replaces the text of the shown one
            // rather than waiting behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor)
    {
        // -1 means derive the active color from the toolbar theme's control color; if there is no
        // toolbar theme, activeColor keeps its current value.
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = themeColor;
        }
        // The inactive color equals the active one unless the toolbar theme provides a derived
        // variant.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.inactiveColorFor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels get the active color;
        // shuffle and repeat get the inactive one until their indicators are redrawn for the
        // current mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @SuppressWarnings("deprecation")
    private void setAsRingtoneType(int trackIndex, int ringtoneType)
    {
        // The sound file is written to external storage, so nothing happens beyond a toast unless
        // the storage is mounted.
        String state = Environment.getExternalStorageState();
        // Check for external storage availability.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams have no file to set, so they are refused with a message naming
                    // the ringtone type.
                    if (item.trackType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the phone ringtone needs a telephony device; notification and alarm
                        // sounds are allowed on any device.
                        if (!hasCellularPhone() && ringtoneType == SET_ANY_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder and the type; its
                            // outcome arrives as a RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers must pass
            // one of the SET_ constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a row: sets the local current index, hands the playlist to the service and sends the
     * play action with that index, then binds if needed or refreshes the seek bar.
     */
    private void playPlaylistItem(final int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assumed non-null here; it is set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioListAdapter listAdapter = null;
        if (adapter != null) {
            listAdapter = (AudioListAdapter)adapter;
        }
        // The item comes from the adapter, so an index the adapter does not know leaves item null
        // and nothing is sent.
        AudioItem item = null;
        if (listAdapter != null) {
            item = listAdapter.getItem(index);
        }
        // Without a connected service only the local index changes.
        if (item != null && audioService != null)
        {
            // Playback must not start when the playlist is set; the explicit play intent carrying
            // the index decides what plays.
            audioService.setPlaylist(playlist);
            // We don't want the playlist startIndex to accidentally override the current index.
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar fetch the title of the new
            // track from the service.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the seek bar.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName()
    {
        // Lower-cases the activity type and appends "_event", giving "audio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name; any type other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result = "";

        switch (ringtoneType)
        {
            case SET_ANY_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case SET_NOTIFICATION_SOUND:
                result = getString(R.string.notification_sound);
                break;
            case SET_ALARM_SOUND:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void setTrackTitle(final String title)
    {
        // The text is stored first so it survives recreation even when the title view does not
        // exist.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // Expansion is done by the playlist manager service, which builds the playlist from the
        // track resource arrays, saves it, and broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio227240_PlaylistManager.class);
        // The manager is seeded with a playlist that carries only the fixed id, the source, the
        // persisted modes and this class as owner; the tracks come from the resource ids sent in
        // the intent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio227240/playlist_697102_57219_227240";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio227240_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The four arrays are parallel: files, titles, descriptions and track types.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227240_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227240_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227240_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227240_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", "Audio227240_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that startPlaylistLoad
        // reads.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and later only given the new playlist, which keeps the
            // same adapter across reloads.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio227240));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                AudioListAdapter listAdapter = null;
                if (adapter != null) {
                    listAdapter = (AudioListAdapter)adapter;
                }
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from the activity's own preferences as saved in onPause;
            // with nothing saved the list starts at row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                // We have a new playlist, but do we need to start playing?
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track starts only when the service is stopped, or paused on another
                // playlist; a playing service is left alone, and so is a paused one holding this
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playPlaylistItem(0);
                }
                // Cleared whether or not playback started, so the check runs once.
                pendingRefresh = false;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Get the persisted repeat mode.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // With nothing stored the default is OFF; a stored name that is no RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // mode is null only when the preferences object is null; then the playlist, the service
        // and finally OFF are used, in that order.
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @SuppressWarnings("deprecation")
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Get the persisted shuffle mode.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws for a name that is no
            // ShuffleMode constant.
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Fallback order when there are no preferences: local playlist, then service, then
        // SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState()
    {
        // Save the list position and the playlist state.
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, as when no row is fully on
            // screen, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Playback state is stored by enum name and the current track by index,
                        // next to the list position.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this playlist, whatever its playback state: a paused or
        // stopped service still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private boolean hasCellularPhone() {
        boolean result = true;

        // Without a TelephonyManager the device is assumed to be a phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            // Any phone type other than PHONE_TYPE_NONE counts, so a device reporting no phone
            // type cannot set a ringtone.
            int phoneType = manager.getPhoneType();
            // Any phone type other than PHONE_TYPE_NONE counts as a phone.
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress; without a menu yet, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the progress if the menu exists and drops any pending request to show it
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up afresh because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is usable only while the service holds this playlist; otherwise it is
            // disabled and nothing else here runs.
            boolean playlistPlaying = isPlaylistPlaying();
            if (audioService != null && playlistPlaying)
            {
                seekBar.setEnabled(true);

                // Duration, title and position are read only once the service has a prepared
                // track; before that the bar shows 0.
                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, so positions and durations share one
                    // unit and one formatter.
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the cached view was cleared, as
                    // after a track change or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 means the duration is unknown and the total label shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue checking position every second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Attach a listener to change the progress indicator when the user drags the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    // fromUser filters out the updates made by progressRunnable and the position
                    // broadcast, so only a drag seeks.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // A drag seeks only when the service holds this playlist, though the
                            // label follows the thumb either way.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons are synced here because this branch already knows the service holds
                // this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        // Saving goes through the playlist manager, which writes the file; the PLAYLIST_SAVED
        // broadcast it may send is not acted on here.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.action.SAVE",
                null, this, Audio227240_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", "Audio227240_playlist.json");
        // The playlist is handed over through a static before the service is started, so it is in
        // place when the save runs.
        Audio227240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void playTrack(int index)
    {
        // A negative index from the adapter is ignored.
        if (index >= 0)
        {
            playPlaylistItem(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty; otherwise each entry's item id is the row index,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            // The details entry is offered only for a row that has an item.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CATEGORY_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony device, matching the check in
            // setAsRingtoneType.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(MENU_CATEGORY_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_CATEGORY_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_CATEGORY_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_CATEGORY_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback in the
     * background, then redraws the list when any entry changed; onStop cancels it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio227240 activity;

        /**
         * Returns a Boolean that tells onPostExecute whether the list needs redrawing.
         */
        protected Object doInBackground(Object[] params)
        {
            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // File checks run only on Wi-Fi and queued downloads resume only on a mobile
                // connection.
                boolean verifyFiles = NetworkChecker.isWifi();
                boolean resumeDownloads = NetworkChecker.isMobile();

                // With a service, the playing and streaming states are also reconciled; without
                // one only downloaded files are checked.
                if (activity.audioService != null)
                {
                    AudioItem current;
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);

                    // When the service holds another playlist, a placeholder from
                    // AudioItem.empty() stands in, so the comparison below always gets an item.
                    current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked on every row, so cancel(true) from onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean sameTrack = playlistItem.isSameTrack(current);

                            // Does the cache contain this item?
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Yes, it does.  Has the item been downloaded?
                                if (cacheItem.downloaded)
                                {
                                    // Yes.  Verify that the file exists.
                                    boolean fileExists = false;
                                    // fileExists stays false unless the check runs and finds the
                                    // file, and a false value marks the entry as not downloaded.
                                    if (verifyFiles
                                            && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // No, so mark that we don't have it.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is resumed only if it can be downloaded and is
                                // not live, and without autoplay.
                                if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume what's queued for download, if it's downloadable.
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLive()) {
                                        activity.audioCacheService.download(uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If we should be playing, ignore it, otherwise stop it.
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The service's current track gets a status matching the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                            // service changes nothing here.
                            if (samePlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only downloaded entries are checked against the files on
                    // disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            // Does the cache contain this item?
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Yes, it does.  Has the item been downloaded?
                                if (cacheItem.downloaded)
                                {
                                    // Yes.  Verify that the file exists.
                                    boolean fileExists = false;
                                    if (verifyFiles
                                            && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0)
                                    {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // No, so mark that we don't have it.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshNeeded);
        }

        /**
         * A cancelled task skips the redraw; otherwise a needed refresh redraws every row.
         */
        protected void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled()) {
                if (refreshNeeded) {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227240_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static helper.
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
        // Don't call the base class.
    }
    @Override
    protected void setContentView() {
        // The audio_main layout holds the ViewStub for the music controls that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings result is handled here; every result still reaches super
        // afterwards.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // The permission is read again from the system rather than taken from resultCode.
                if (canWriteSettings())
                {
                    // With the permission now held, the pending set-as request continues with the
                    // storage permission step.
                    if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionForSet(pendingPermissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Still without permission, the pending request is dropped.
                    pendingPermissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Dispatches on the clicked view's id; ids not listed here do nothing.
            int id = view.getId();

            if (id == R.id.play) {
                // "Playing" is defined as playing our playlist.
                if (audioService != null)
                {
                    // Play always installs this playlist in the service and plays its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    // We don't want the playlist startIndex to accidentally override the current index.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is also the value sent when onStart binds the service.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                // Pause and stop send their actions whatever playlist the service holds.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moving manually through a playlist the service does not hold only changes
                    // which row is current locally.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index that onCreateContextMenu stored, and the group id is the
        // category.
        int index = item.getItemId();
        boolean handled = false;

        // Known categories mark the event handled even when their flag or a null check skips the
        // action, so super is then not consulted.
        if (index != -1)
        {
            int category = item.getGroupId();

            switch (category)
            {
                case MENU_CATEGORY_SET_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // The set-as flow needs write-settings permission first; only when it is
                        // held does it continue to the storage permission step.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERMISSIONS_REQUEST_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_AS_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERMISSIONS_REQUEST_SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_AS_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_SET_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(PERMISSIONS_REQUEST_SET_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_AS_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_SHARE:
                    if (shareAllowed)
                    {
                        String description = "";
                        Intent shareIntent = null;

                        // Sharing builds a plain-text send intent from describeItem, with the app
                        // name as fallback when the item yields no text.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                description = describeItem(audioItem);
                                // An item with nothing to describe is shared as the app's name.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The chooser is started only when an intent was built; the error paths
                        // have already shown a toast.
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.trackType.isLive();

                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded: directly when the
                        // cache service is connected, otherwise through a DOWNLOAD intent with
                        // autoplay on.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                        {
                            if (audioCacheService != null) {
                                // Same as download-and-play, but with autoplay off.
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_CANCEL_DOWNLOAD:
                    // Cancelling needs the connected cache service; there is no intent fallback
                    // here.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_UNLOAD_TRACK:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Removing the cached file goes through the connected service, or a
                            // DELETE intent when it is not connected.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_PLAY_TRACK:
                    // Play and restart both replay the row from the start through
                    // playPlaylistItem.
                    playPlaylistItem(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_CATEGORY_RESTART_TRACK:
                    playPlaylistItem(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_CATEGORY_PAUSE_TRACK:
                    // Pause, stop and rewind act only when the service holds this playlist and the
                    // row is its current index.
                    if (audioService != null && playlist != null)
                    {
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameItem)
                        {
                            sameItem = playlist.isCurrentIndex(index);
                        }
                        if (sameItem)
                        {
                            // We don't want the playlist startIndex to accidentally override the
                            // current index.
                            audioService.startIndex = 0;
                            // Autoplay is turned off before the action so it cannot restart
                            // playback.
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_STOP_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameItem)
                        {
                            sameItem = playlist.isCurrentIndex(index);
                        }
                        if (sameItem)
                        {
                            // We don't want the playlist startIndex to accidentally override the
                            // current index.
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_CATEGORY_REWIND_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameItem)
                        {
                            sameItem = playlist.isCurrentIndex(index);
                        }
                        if (sameItem)
                        {
                            // We don't want the playlist startIndex to accidentally override the
                            // current index.
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            // Rewinding the current track seeks the player to 0 and also resets
                            // the cached progress for its URI.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            // For a row that is not playing, only the cached progress is reset and
                            // the list redrawn.
                            boolean updateRecycler = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            } else {
                                updateRecycler = false;
                            }
                            if (updateRecycler) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Unhandled categories and invalid indexes go to super.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views below can be looked up right after.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio227240_activity_title);

        // The controls are inflated into the stub's place before any button lookup; NO_ID lets the
        // inflated layout keep its own root id.
        ViewStub lowerControls = (ViewStub) findViewById(R.id.music_controls);
        if (lowerControls != null) {
            lowerControls.setLayoutResource(R.layout.music_controls);
            lowerControls.setInflatedId(View.NO_ID);
            View inflated = lowerControls.inflate();
            if (inflated == null) {
                lowerControls.setVisibility(View.GONE);
            }
        }
        // Every control gets this activity as click listener; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // recyclerView is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an unset app name id.
        if (appNameId == -1) {
            appNameId = AppNameHelper.getDefaultNameId(this);
        }
        // True when the saved state held an interrupted lookup, which forces a fresh playlist load
        // below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means a lookup was running when the activity was torn down.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the details dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the local playlist, or start loading it.
        pendingRefresh = false;
        // If the manager is already loading, this screen waits for its broadcast instead of
        // starting a second load.
        if (!Audio227240_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager; the others are built directly from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227240_track_types, R.array.Audio227240_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A load is forced fresh (max age 0) when a track info dialog was showing or
                // pending, otherwise a saved playlist up to a day old is reused.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The non-expandable playlist uses the same id and arrays as expansion, with the
                // persisted shuffle and repeat modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio227240/playlist_697102_57219_227240";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio227240_track_files,
                        R.array.Audio227240_track_titles,
                        R.array.Audio227240_track_descriptions,
                        R.array.Audio227240_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                playlist = playlistBuilder.build();
                // The playlist is bound to the list at once; the service is synced later in
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the expandable flag is computed here; with saved state it was
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio227240_track_types, R.array.Audio227240_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion keeps its progress showing in the action bar.
            if (Audio227240_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // use media volume.
        // Attach the ad view.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded for later comparison.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors are first derived from the theme; onToolbarSwatchReady may apply them again once
        // a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and then reused until removeDialog, while
        // onPrepareDialog runs before every show.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both end the showing state, so a recreated activity
                            // does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cleans up only when a task exists: it interrupts the task and
                        // drops the pending item and the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced onto the action bar with its icon; otherwise the item is
        // removed from the menu.
        if (shareIconEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists; otherwise it is
        // removed and refreshMenuItem is cleared.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled with interruption and the references are dropped, so a
        // late callback finds no pending item.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent = null;
        boolean handled = false;

        switch (item.getItemId())
        {
            // Stop sends the stop action whatever playlist the service holds.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from the resources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareString = "";
                // With a prepared track, the service's title is shared unless it is the no-track
                // text, followed by the URI for a remote item.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a prepared track, the local current row is described, if there is
                    // one.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        shareString = describeItem(playlist.getCurrentItem());
                    }
                }
                // With nothing to share, the message names the app.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the list position available even if the process is killed
        // afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog, so the details are refreshed from the fields
        // each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, divider and text only when its
                // field is non-empty and otherwise hides all three.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows a placeholder instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it happens after the dialog has laid out its
                            // text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start the track info task.
                if (pendingTrackItem != null)
                {
                    // Live items get a stream status lookup, assets read tags from an asset
                    // descriptor, and anything else reads tags from a local path.
                    boolean isLive = pendingTrackItem.trackType.isLive();
                    if (isLive)
                    {
                        // A URI that failed before is not looked up again; the dialog shows the
                        // item's own data.
                        if (isNewStreamUri(pendingTrackItem.uri)) {
                            // Stream track info
                            final AudioItem audioItem = pendingTrackItem;
                            HtmlLookupListener listener = new HtmlLookupListener(this, audioItem);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(pendingTrackItem.uri);
                        } else {
                            loadTrackInfo(pendingTrackItem, LookupResult.empty());
                        }
                    }
                    else
                    {
                        final AudioItem audioItem = pendingTrackItem;
                        // Asset and local lookups share one callback that shows the dialog with
                        // the tags found.
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                        boolean isAssets = pendingTrackItem.isAsset();
                        if (isAssets)
                        {
                            // Assets track info
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            // The task is recorded before the asset is opened, so a cancel during
                            // the lookup can reach it.
                            trackInfoTask = assetTask;
                            try
                            {
                                AssetFileDescriptor descriptor = null;
                                String trackName = pendingTrackItem.uri;
                                // No playlist yet, as while a restarted screen loads it again,
                                // counts as no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                // With a folder, the asset path is prefixed: folder "music" and
                                // URI "a.mp3" give "music/a.mp3".
                                if (folder == null || "".equals(folder))
                                {
                                    descriptor = getAssets().openFd(trackName);
                                }
                                else
                                {
                                    trackName = folder + "/" + trackName;
                                    descriptor = getAssets().openFd(trackName);
                                }
                                // The opened descriptor is passed to the task, which reads the
                                // tags in the background.
                                assetTask.execute(new AssetFileDescriptor[]{ descriptor });
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                // On failure the lookup state is cleared and the error dialog is
                                // posted, so it runs after this preparation finishes.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Local track info
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            // Local tracks pass their URI as a path to the task.
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{ pendingTrackItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null) {
                        // Without an item there is nothing to look up, so a posted runnable
                        // removes the progress dialog and reports it.
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Radio items in the shuffle and repeat submenus are checked to match the persisted modes
        // before the menu shows.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A granted result sets the sound for the stored track; a denial or an empty result array
        // does nothing.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_AS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, SET_ANY_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_AS_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, SET_NOTIFICATION_SOUND);
                }
                break;

            case PERMISSIONS_REQUEST_SET_AS_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingTrackIndex, SET_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, also for codes passed to super.
        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart, using the manager's last status.
        if (playlistExpandable)
        {
            // Resume ads.
            AdManager.resume();
            PlaylistStatus status = Audio227240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // An expanded status expands again, while a saved one reloads the file, accepting
                // a copy up to a day old.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reloads the saved playlist, accepting a copy up to a day old.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over a non-configuration instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when present, so a restore without it reads null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog shows;
        // otherwise it is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress and refresh flags are saved so onCreateOptionsMenu behaves the same after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is read again on each start.
        streamType = PodcastPreferences.getStreamType(this);

        // Binding happens once per start; serviceStarting stays set until onStop, which also
        // blocks a second bind.
        if (!serviceBound && !serviceStarting)
        {
            // Start the service.
            serviceStarting = true;
            // The start action and player type 0 are carried in the bind intent.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service is connected this disables the seek bar; onServiceConnected refreshes
        // it again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (!Audio227240_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // The background cache check is cancelled with interruption and dropped.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbind from the service, also while the bind has not connected yet
        if (serviceBound || serviceStarting)
        {
            // Unbinding also while the bind is still pending is valid because bindService already
            // registered the connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these makes the next start look up the views and reload the title from the
        // service.
        titleView = null;
        seekBar = null;
        // The refresh progress is collapsed and any pending request to show it is dropped.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color; the controls background keeps its color in that case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The title color, or -1 to derive from the theme, becomes the active color of the
        // controls.
        applyThemeColors(titleColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not touch this screen.
            if (isPlaylistPlaying())
            {
                if ("com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerStateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.STATE");
                    int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);

                    switch (playerState)
                    {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing refreshes the seek bar, which restarts the once-a-second poll,
                        // and stops blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and time, stops blinking, and clears the title
                        // unless it is already the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list so the playing row updates.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The bar moves to the broadcast position, 0 when the extra is missing,
                        // with the label matching.
                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track text; when the service is stopped and the
                    // title shows something else, the text is blanked instead, so "Song" while
                    // stopped becomes "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has no body, so any broadcast it receives has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are received, but neither branch has a body.
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is reconciled with the service's copy, a failed load starts an expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {

                // Whether to hand the new playlist to the service is decided before the local
                // playlist is replaced, so it compares against the old one.
                boolean updateService = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist newPlaylist = null;
                // Modes are read before the swap and applied to the loaded playlist, so the
                // persisted choices override whatever the file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager passes the loaded playlist through a static; null leaves the current
                // state as it is.
                newPlaylist = Audio227240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Get the playlist repeat and shuffle state.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    boolean keepServicePlaylist = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            // Called before each isEqualTo comparison in this receiver.
                            Playlist.prepareCompare();
                            // An equal playlist needs no index work; one with the same identity
                            // keeps the service's current track; a different playlist in the
                            // service is left alone.
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(playlist))
                                {
                                    // Retain the current track of the service playlist.
                                    int index = servicePlaylist.getCurrentIndex();
                                    // The service playlist's own current index is kept only when
                                    // that row of the newly loaded list holds the track the
                                    // service is actually playing; otherwise the index is looked
                                    // up again in the newly loaded list.
                                    if (index == -1 || !AudioItem.sameTrack(playlist.getItem(index), audioService.getCurrentItem()))
                                    {
                                        // Looked up by item first, then by URI: a service at index
                                        // 3 playing "b.mp3" while the loaded list has it at row 5
                                        // fails the row-3 check, and indexOf or indexOfUri then
                                        // gives 5.
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        index = audioItem != null ? playlist.indexOf(audioItem) : -1;
                                        if (index == -1)
                                        {
                                            index = audioItem != null ? playlist.indexOfUri(audioItem.uri) : -1;
                                        }
                                    }
                                    // An index not found stays -1 and the loaded playlist keeps
                                    // its own current index.
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    // The service holds a different playlist, so leave it alone.
                                    keepServicePlaylist = true;
                                }
                            }
                            // When the service keeps its own playlist, the loaded one does not
                            // take its playback state.
                            if (!keepServicePlaylist) {
                                // Get the playlist playback state.
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }
                    }
                    // With no conflicting playlist in the service, the loaded one is installed
                    // without letting startIndex override the current index.
                    if (!keepServicePlaylist && audioService != null && playlist != null)
                    {
                        audioService.setPlaylist(playlist);
                        // We don't want the playlist startIndex to accidentally override the current index.
                        audioService.startIndex = 0;
                    }


                    // The list, indicators and file are updated only after the service sync, so
                    // they show the reconciled index and state.
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Persist it.
                    savePlaylist();
                    // updateService was computed against the old playlist, so a service that held
                    // the old one, or none, receives the new one here as well.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        // We don't want the playlist startIndex to accidentally override the
                        // current index.
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed and, for a paused service holding this playlist,
                    // the time label starts blinking.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, the playlist is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                // Same reconciliation as for a loaded playlist, except the expanded playlist is
                // not saved again here and the refresh progress is hidden at the end.
                boolean updateService = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist newPlaylist = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                newPlaylist = Audio227240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Get the playlist repeat and shuffle state.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    boolean keepServicePlaylist = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.prepareCompare();
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (servicePlaylist.isSamePlaylist(playlist))
                                {
                                    // Retain the current track of the service playlist.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.sameTrack(playlist.getItem(index), audioService.getCurrentItem()))
                                    {
                                        final AudioItem audioItem = audioService.getCurrentItem();
                                        index = audioItem != null ? playlist.indexOf(audioItem) : -1;
                                        if (index == -1)
                                        {
                                            index = audioItem != null ? playlist.indexOfUri(audioItem.uri) : -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    // The service holds a different playlist, so leave it alone.
                                    keepServicePlaylist = true;
                                }
                            }
                            if (!keepServicePlaylist) {
                                // Get the playlist playback state.
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }
                    }
                    // The expanded playlist replaces the service's copy unless the service holds a
                    // different playlist.
                    if (!keepServicePlaylist && audioService != null && playlist != null)
                    {
                        audioService.setPlaylist(playlist);
                        // We don't want the playlist startIndex to accidentally override the current index.
                        audioService.startIndex = 0;
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        // We don't want the playlist startIndex to accidentally override the
                        // current index.
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when no expanded playlist could be read.
                hideRefreshAction();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps070.Audio227240.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; valueOf throws for a name that
                // is not one, and only ERROR_EXPANDING hides the refresh progress.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
