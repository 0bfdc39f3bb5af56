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

public class Audio227244 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// ==== CONSTANTS ================================================================================

	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the framework's managed dialogs: onCreateDialog builds each dialog once,
	 * onPrepareDialog fills it on every showDialog, and removeDialog throws the instance away so
	 * the next showDialog for that id creates it again.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Bundle key for the track title text; onSaveInstanceState writes it and onCreate reads it
	 * back and shows it again.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Keys in the activity's private preferences that savePlayerState writes, next to the
	 * "listIndex" scroll position that refreshList reads.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";


	// ==== STATIC VALUES ============================================================================

	private static boolean sShowTrackInfoEnabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();

	// ==== TRACK INFO TASK CALLBACK =================================================================

	/**
	 * Callback for track info lookup task. Fills the activity's track info fields and opens
	 * dialog 2, closing dialog 3 and ending the lookup first.
	 */
	final static class TrackInfoCallback implements TrackInfoListener {
		/**
		 * The screen whose track info fields this callback fills, and the item whose title and
		 * description are copied into them.
		 */
		private Audio227244 mAct;
		private AudioItem mItem;

		TrackInfoCallback(Audio227244 act, AudioItem item) {
			mAct = act;
			mItem = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// The progress dialog goes away before any field changes, so the info dialog is the
			// only one left showing when showDialog runs below.
			mAct.removeDialog(GETTING_TRACK_INFO_DIALOG);
			// Ending the lookup here means a later onSaveInstanceState no longer stores a pending
			// item, so a recreated screen does not start the same lookup again.
			mAct.clearTrackInfo();
			mAct.trackInfoTitle = mItem.title;
			// A null info means the metadata could not be read; the fields are set to empty
			// strings, which onPrepareDialog treats as absent and hides those rows.
			if (info != null) {
				//Got track info
				mAct.trackInfoArtist = info.artist;
				mAct.trackInfoAlbum = info.album;
				mAct.trackInfoYear = info.year;
			}
			else {
				//Did not get track info.
				//Show blank fields where info would be.
				mAct.trackInfoArtist = "";
				mAct.trackInfoAlbum = "";
				mAct.trackInfoYear = "";
			}
			// Metadata of files and assets has no stream status, so that section is emptied, which
			// makes onPrepareDialog hide it.
			mAct.trackInfoShoutcast = "";
			mAct.trackInfoDescription = mItem.description;
			mAct.bindTrackInfo();
			// Must be true before showDialog, because onPrepareDialog fills the dialog view only
			// while this flag is set.
			mAct.showingTrackInfo = true;
			mAct.refreshList();
			// Opens the info dialog; onPrepareDialog runs before it shows and copies the fields
			// set above into its rows.
			mAct.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Receives the network lookup made for live streams and routes every outcome into
	 * showTrackInfo, so the screen has one code path for stream info.
	 */
	final static class HtmlLookupListener implements HtmlTrackInfoTask.LookupListener {
		private Audio227244 mAct;
		private AudioItem mItem;

		HtmlLookupListener(Audio227244 act, AudioItem item) {
			mAct = act;
			mItem = item;
		}

		@Override
		public void onLookupResult(LookupResult lookupResult) {
			// The check compares by identity with LookupResult.empty(), so any other result object
			// counts as a real answer, even one whose fields are blank.
			if (lookupResult != null && lookupResult != LookupResult.empty()) {
				mAct.showTrackInfo(mItem, lookupResult);
			} else {
				// Remember the stream so it is not queried again
				mAct.lastBadStreamUri = mItem.uri;
				mAct.showTrackInfo(mItem, LookupResult.empty());
			}
		}

		/**
		 * Runs instead of onLookupResult when the lookup fails; here the failing URI is stored
		 * only for the two listed error codes and no dialog is changed.
		 */
		@Override
		public void onLookupError(String streamUri, int errorCode) {
			//Keep the stream URI for these error codes
			switch (errorCode) {
			// Only error codes -3 and -1 keep the stream URI. All other codes are dropped.
			case HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			case HtmlTrackInfoTask.ERROR_FETCH:
				mAct.lastBadStreamUri = streamUri;
				break;
			}
		}
	}

	// ==== HELPER RUNNABLES =========================================================================

	private final static class NoTrackRunnable implements Runnable {
		/**
		 * When run, removes the progress dialog and changes no track info field.
		 */
		private Audio227244 mAct;

		NoTrackRunnable(Audio227244 act) {
			mAct = act;
		}

		@Override
		public void run() {
			mAct.removeDialog(GETTING_TRACK_INFO_DIALOG);
		}
	}

	/**
	 * When run, opens the info dialog for the item with the empty lookup result, which shows its
	 * title and description and no stream status.
	 */
	private final static class AssetFailureRunnable implements Runnable {
		private Audio227244 mAct;
		private AudioItem mItem;

		AssetFailureRunnable(Audio227244 act, AudioItem item) {
			mAct = act;
			mItem = item;
		}

		@Override
		public void run() {
			mAct.showTrackInfo(mItem, LookupResult.empty());
		}
	}

	/**
	 * Builds the share text as "title (artist, album, year)", leaving out empty parts, and appends
	 * the path for remote items. For example, a title of "Song", an empty artist, an album of "LP"
	 * and a year of "1999" give "Song (LP, 1999)". An item with no title falls back to its path
	 * alone. A null item, or one with neither title nor path, yields an empty string.
	 */
	private String describeTrack(AudioItem item) {
		// Starts empty so that a null item falls through to the last line and yields an empty
		// string.
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album and year is
				// present, so a bare title never gets an empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					String titleArtistAlbumYear = title + " (";
					// Only the first present part goes in without a leading comma; for example,
					// artist "A", no album and year "2001" give "Title (A, 2001)".
					if (hasArtist) {
						titleArtistAlbumYear += artist;
						if (hasAlbum) {
							titleArtistAlbumYear += ", " + album;
						}
						if (hasYear) {
							titleArtistAlbumYear += ", " + year;
						}
					} else {
						if (hasAlbum) {
							titleArtistAlbumYear += album;
							if (hasYear) {
								titleArtistAlbumYear += ", " + year;
							}
						} else {
							if (hasYear) {
								titleArtistAlbumYear += year;
							}
						}
					}
					titleArtistAlbumYear += ")";
					desc = titleArtistAlbumYear;
				} else {
					desc = title;
				}
				// Remote items also get their path after a space, so a remote track titled "Song"
				// with path P yields "Song P" before the format string is applied.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// Without a title the path alone is used, whether or not the item is remote, and
				// an empty path leaves the description empty.
				desc = item.uri;
			}
		}
		// The description is put into the listening_to format string; an empty one stays empty so
		// that callers can put the app name in its place.
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * Receivers are created and registered in onStart and unregistered and set back to null in
	 * onStop; null means not registered, which keeps onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * URI of the last stream whose lookup came back empty or failed with one of the listed codes;
	 * isNewStreamUri compares against it, and the bundle keeps it across recreation.
	 */
	volatile String lastBadStreamUri;

	// ==== FIELDS ===================================================================================

	String trackInfoTitle;
	/**
	 * These fields are the info dialog's content; an empty or null field hides its row in
	 * onPrepareDialog, and all of them are saved and restored with the instance state.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, read in onSaveInstanceState and put back
	 * through a posted scroll in onPrepareDialog; each new lookup sets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The list shown on screen; it stays null until onCreate builds it or the playlist manager
	 * reports a loaded or expanded list, so its users check for null first.
	 */
	private Playlist playlist;
	/**
	 * -1 means the app name resource is not chosen yet; onCreate fills it with the default, and
	 * sharing uses it when a track has nothing to describe.
	 */
	int appNameId = -1;
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean retainingConfig;
	/**
	 * A set-sound request kept while a permission dialog or the settings screen is open: codes 1,
	 * 2 and 3 mean ringtone, notification and alarm, and -1 in either field means no request.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Read from podcast preferences each time the screen starts.
	 */
	private StreamType streamType = StreamType.STREAM;
	private AudioCacheStore cacheStore;
	private Toast toast = null;
	/**
	 * Translucent white until applyToolbarTheme replaces both tints with colors from the toolbar
	 * theme or swatch.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * Asks the service connection or refreshList to start the first track once both the list and
	 * the service are ready; onCreate clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * decides whether the screen loads, saves and refreshes through that service.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private MenuItem refreshMenuItem;
	/**
	 * True while the info dialog is up; onPrepareDialog fills the dialog only when it is set, and
	 * the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details are being fetched; onPrepareDialog reads it to start the lookup, and null
	 * means no lookup is pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set in onCreate and kept across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper, where
	 * the dialog calls in showTrackInfo run.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// ==== SERVICE AND TASK CONNECTIONS =============================================================

	/**
	 * Connection to AudioService
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Once the service is connected, reconciles the service's playlist with the screen's one and
	 * then brings the seek bar and mode indicators up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist step, so the seek bar and the time labels show the
			// service's position as soon as it is connected.
			updateSeekBar();
			// A service already paused on connect makes the current time label start blinking, as
			// the Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service holds a non-empty list that is the same playlist, the screen adopts
			// the service's object so both share one current index; if the service holds none or
			// an empty one, it gets this list without autoplay; another non-empty list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// Carries out a start request that had to wait for the service: the first track
				// plays and the request is cleared.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The indicators come from the stored preferences rather than from the service, so
			// they show the last choice made on this screen.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			// Once connected, the cache service reads its index from the file named after this
			// screen.
			cacheService.loadCacheIndex("Audio227244_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache store handle is dropped with the connection.
			cacheStore = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop; doInBackground reads its activity field, so that field has
	 * to be set before the task is started.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Carries out a set-sound request once storage permission is in hand, or starts the permission
	 * flow; the answer comes back in onRequestPermissionsResult under the same request code.
	 */
	private void handleSetSoundRequest(int requestCode, int position) {
		// Stored first, because the permission result carries only the request code and needs this
		// row to act on.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String perm;

		// Check permission necessary to save ringtone
		perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage permission, the rationale dialog is shown when the platform asks for it,
		// and the request is made directly otherwise.
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				// Show rationale and request permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is sent as the request code, so
								// onRequestPermissionsResult can map 1, 2 or 3 back to ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Audio227244.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Codes 1, 2 and 3 choose the ringtone, notification and alarm types; any other
				// code sets nothing and only clears the pending request.
				case 1:
					setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after use so that a later return from the settings screen does not repeat
			// the request.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Requests the playlist manager to load the saved playlist
	 */
	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager to load the saved list file, passing maxAge with it; the
		// answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
		// starts expansion.
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.LOAD", null,
			this, Audio227244_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
			"Audio227244_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		/* Request playlist load */
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final LookupResult info) {
		// Both are cleared on the calling thread before the posted work runs, so a save in between
		// stores no pending item.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posted to the handler, so the dialog changes run on its looper after the current
			// callback returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String newline = System.getProperty("line.separator");
					// With no stream status, the title is the item's own title and the
					// stream-status section is emptied and therefore hidden.
					if (info == null || info == LookupResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The current song, when known, is put two line breaks below the item
						// title; for example, item "Radio" and song "Tune" give "Radio", a blank
						// line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the status, listener counts, peak,
						// maximum and bitrate follow one per line, joined by the system line
						// separator.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// A stream lookup fills no artist, album or year, so those rows stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each new result opens at the top of the scroll view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup: drops the pending item and the task.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A dialog for a new lookup starts at the top.
	 */
	void bindTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies a shuffle mode to the screen's list and to the service's list, updates the
	 * indicator, stores the choice and may show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The screen's list is reordered at once, so the rows show the new order after the
				// next refresh.
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its content differs from the screen's list
			// or the screen has none, so one list object shared with the service is not shuffled
			// twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null && !currentPlaylist.isSameContent(playlist)) || playlist == null)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The value is stored under PLAYLIST_MODE; loadShuffleMode reads it back, and the toggle,
		// the menu checks and newly built lists all rely on it.
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps070.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// SHUFFLE changes only the tint and keeps the current drawable; every other mode also
			// resets the drawable to the plain shuffle icon.
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service first, then to the screen's list, the indicator and the
	 * stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps070.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Both active modes end with activeTint, because the later SRC_IN filter replaces the
			// one set before it; only the drawable tells ONE_TRACK from ALL_TRACKS.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers Back and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayControls(boolean isPlaying) {
		// Playing counts only when the service is on this screen's list, so playback of another
		// list shows the play button here.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		// Buttons are looked up once and cached; exactly one of play and pause is visible after
		// this method.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null URI that differs from the last stream whose lookup came
	 * back empty. An empty or null result for a stream therefore suppresses repeat queries for
	 * that same URI until another stream fails.
	 */
	private boolean isNewStreamUri(String uri) {
		return (uri != null && !uri.equals(lastBadStreamUri));
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The request is stored before the dialog opens because the settings screen returns only
		// its own request code, 50, to onActivityResult.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app
								// rather than the general list.
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps070"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
						}
					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the text on screen
			// instead of queueing another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ImageButton pauseButton;
	private ImageButton playButton;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getPosition();
					// -1 means the service has no position; the label then shows "0:00".
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTime("0:00");
					}
					// Runs again after one second only while the service is playing, so polling
					// ends by itself after a pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Looked up again on every updateSeekBar call and dropped in onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Tints the player controls; -1 takes the color from the toolbar theme
	 */
	private void applyToolbarTheme(int actionBarColor) {
		// The active tint goes to play, pause, previous, next, the title and both time labels;
		// shuffle and repeat start with the inactive tint until their indicators are updated.
		if (actionBarColor == -1) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, attr));
			}
		} else {
			activeTint = actionBarColor;
		}
		// If the toolbar theme attribute cannot be resolved, the inactive tint stays equal to the
		// active one.
		inactiveTint = activeTint;
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveTint = ThemeUtils.inactiveColorFor(ThemeUtils.createThemedContext(this, attr), activeTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}
	}

	private void setAsSound(int position, int type) {
		String exState = Environment.getExternalStorageState();
		// Nothing is written unless external storage is mounted; otherwise a toast names the sound
		// type that could not be set.
		boolean canSet = Environment.MEDIA_MOUNTED.equals(exState);
		if (canSet) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become system sounds, and a toast says so.
					if (item.trackType.isLive()) {
						String toastStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
					} else {
						// Without telephony, only the ringtone type is refused; notification and
						// alarm sounds still go ahead.
						if (!hasTelephony()) {
							if (type == android.media.RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}
						// The actual write is done by SetRingtoneService with the item, the
						// playlist folder and the sound type; its result broadcasts go to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastStr = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeAsString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeAsString);
		}
	}

	/**
	 * Makes index the current track, hands the list to the service, starts playback there, and
	 * binds to the service if the screen is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter; with no adapter or no item at that index nothing is
		// started, though the list's current index has already moved.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes updateSeekBar set the title again, since it only does
			// so when this view is null.
			trackTitleView = null;
			// The play intent also serves as the bind intent when no connection exists yet;
			// bindRequested keeps onStart from binding a second time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event"; the analytics calls that use it discard the value.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case android.media.RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case android.media.RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are mapped; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private TextView trackTitleView;

	/**
	 * Last title shown; it is kept across recreation, and the stopped-state checks compare it with
	 * the no_track text.
	 */
	private String statusText;

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards; the result comes as a PLAYLIST_EXPANDED broadcast, and refresh progress shows in
	 * the meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio227244_PlaylistManager.class);
		// This builder gets no resource arrays; the arrays go in the intent extras, and the built
		// list only carries the id, the modes and the owner.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = "Audio227244/playlist_697102_57219_227244";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerName = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();
		// The manager reads this list as its current one, so it must be set before startService.
		Audio227244_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227244_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227244_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227244_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227244_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
				"Audio227244_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call, with this activity as click and context-menu
	 * listener, and later only gives it the new list; then scrolls to the saved row.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio227244));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The row stored by savePlayerState is reapplied, 0 when none was saved.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int pos = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			// A pending start plays the first track only when the service is stopped, or paused on
			// a different list.
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean canPlay = (playlist.isSamePlaylist(currentPlaylist));
				if (audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
					// Start playing first track
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps070.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored text must name a RepeatMode constant, since valueOf throws on anything
			// else.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// This fallback is used only when no preferences object is returned; then the playlist,
		// the service or OFF supplies the mode, in that order.
		if (mode == null) {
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps070.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// As with repeat, the stored text must name a ShuffleMode constant, and the fallback
			// runs only without a preferences object.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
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

	private void savePlayerState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1, which means no such row, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected, a list exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Hands the given playlist to the service, keeping the track that the service is on
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareCompare must run before isEqualTo so that the comparison starts from a fresh
				// state.
				Playlist.prepareCompare();
				// When the service's list equals the screen's current one, the index step is
				// skipped; otherwise a different playlist ends the method without handing anything
				// over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index counts only if that row of the new list holds the item the
					// service is playing; otherwise the item is looked up in the new list. Lookup by object
					// comes first, lookup by path second.
					if (index == -1 || !AudioItem.sameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// For example, the service playing item X at index 3 while the new list holds
					// X at index 5 moves the new list's index to 5; if no index is found the new
					// list's own index stays.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so its rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service holds no list; the new list is then handed over
			// without index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	// ==== SETTINGS SDK23+ ==============================================================================

	/**
	 * Whether this device can change system settings
	 */
	private boolean canWriteSettings() {
		// The permission exists only from API 23 on; on earlier versions this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// ==== TELEPHONY =================================================================================

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

// ==== REFRESH ACTION ===========================================================================

	private void showRefreshAction() {
		// Expanding the refresh item's action view shows progress; without a menu yet, the request
		// is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

// ==== SEEK BAR =================================================================================

	private void updateSeekBar() {
		// The bar is enabled only while the service plays this list; before the track is prepared
		// it just sits at 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set here only when the cached title view was cleared by
					// playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int curPos = audioService.getPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call; it seeks only for changes made by the
				// user and only when the service still plays this list, while the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio227244.this.audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									Audio227244.this.audioService.seekTo(progress);
								}
								Audio227244.this.setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				// With no service or another list playing, the bar is disabled and keeps its last
				// value.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTime(String timeAsString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeAsString);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.SAVE", null,
				this, Audio227244_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
				"Audio227244_playlist.json");
		// The manager saves whichever list is its current one, so this list is published first.
		Audio227244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's list.
			if (isPlayingCurrentPlaylist()) {
				if ("com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.STATE");
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws on null
					// or unknown names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing: the title comes from the service, the pause button shows,
						// blinking stops with the time visible, and progress goes back to 0.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayControls(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayControls(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if ((statusText != null) && !statusText.equals(Audio227244.this.getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayControls(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blinking of the current time label; the play button
						// shows again.
						case Paused:
							updatePlayControls(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the rows so their playing markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track text; while stopped, non-empty text is
					// blanked unless the title already shows no_track.
					if ((newTitle == null) || (newTitle.length() == 0)) {
						newTitle = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Stopped) {
								if ((statusText != null) && !statusText.equals(Audio227244.this.getString(R.string.no_track))) {
									newTitle = "";
								}
							}
						}
					}
					setTrackTitle(newTitle);
				} else if (!"com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED".equals(action)
						&& "com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR".equals(action)) {
					// The branch condition amounts to ERROR alone, so TRACK_CHANGED broadcasts
					// change nothing; a non-null error message replaces the title.
					String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio227244 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Both a list and a connected cache service are needed; otherwise nothing changes and
			// false is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isWifi = NetworkChecker.isWifi();
				boolean isMobile = NetworkChecker.isMobile();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on every row, so onStop's cancel ends it early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(path)) {
								CacheItem cache = activity.cacheService.getItem(path);
								// A downloaded entry stays marked only when on Wi-Fi and its cache
								// file exists; on any other network it is marked not downloaded
								// even if the file is there.
								if (cache.downloaded) {
									if (!(isWifi && activity.cacheService != null &&
											path != null && path.length() > 0 &&
											(new File(activity.cacheService.getFilePath(path))).exists())) {
										activity.cacheService.setDownloaded(path, false);
										changed = true;
									}
								}
								CacheItem.CacheState status = cache.state;
								// Queued entries start downloading on mobile data when the item
								// can be downloaded and is not live; a PLAYING or STREAMING mark
								// on any track but the service's current one is reset to STOPPED.
								if (isMobile && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and is left alone otherwise.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.contains(path)) {
								CacheItem cache = activity.cacheService.getItem(path);
								if (cache.downloaded) {
									if (!(isWifi && activity.cacheService != null &&
											path != null && path.length() > 0 &&
											(new File(activity.cacheService.getFilePath(path))).exists())) {
										activity.cacheService.setDownloaded(path, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean)param;
			// A cancelled task leaves the rows as they are; a run that changed anything redraws
			// them.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// Worked out before the list is replaced, so it compares the service's list with
				// the previous screen list; a service with no list also counts.
				boolean canPlay = (
						audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
				);
				// The stored modes override whatever the loaded file held, so the preferences stay
				// the only source for both modes.
				Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();
				Playlist p = Audio227244_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					// syncServicePlaylist keeps the service on its current track within the new
					// list before the rows are redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded list is saved back at once; an expanded one is not saved here
					// because the expand request already asks the manager to save.
					savePlaylist();
					if (canPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No saved list to load, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean canPlay = (
						audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
				);
				Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();
				Playlist p = Audio227244_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (canPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Refresh progress ends after an expansion whether or not a list arrived.
				hideRefreshAction();
			} else if (!"com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)
					&& "com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusStr = intent.getStringExtra(
						"com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which is to end refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the current time label between visible and invisible; callers
				// stop the timer and set the label visible when blinking should end.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;


	// ==== PLAYLISTS ================================================================================

	@Override
	public final void playTrack(int position) {
		// Negative positions are ignored; any other position goes to playTrackAt.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id picks the action and its item id carries the row, which
		// onContextItemSelected reads back; rows out of range get no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setAsSound makes before
			// setting a ringtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			// On return from the write-settings screen, a pending request is resumed only if
			// writing is now allowed; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					handleSetSoundRequest(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the screen's list to the service and starts at its current index, or 0
			// without a list; the service then broadcasts the state changes.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, previous and next only move this list's
				// current index and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the list's, so it agrees with the
				// indicator.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The item id is the row; -1 and unknown groups fall through to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case Menu.FIRST:
					if (ringtoneEnabled) {
						// Write-settings permission comes first; handleSetSoundRequest then checks
						// storage permission.
						if (canWriteSettings()) {
							handleSetSoundRequest(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 1:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleSetSoundRequest(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 2:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleSetSoundRequest(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 3:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							String trackTitle;
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								trackTitle = describeTrack(track);
								// An item with nothing to describe is shared as the app's name.
								if (trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to,
											AppNameHelper.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 5:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.trackType.isLive();
							// Must be set before showDialog, because onPrepareDialog reads it to
							// start the lookup.
							pendingTrackItem = item2;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 10:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Downloads go straight to the bound cache service, or are sent to it
							// as an intent when it is not bound; live and non-downloadable items
							// are skipped.
							if (item2.isDownloadable() && !item2.trackType.isLive()) {
								if (cacheService != null) {
									cacheService.download(item2.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", item2.uri);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
					break;
				case Menu.FIRST + 11:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.trackType.isLive()) {
								if (cacheService != null) {
									cacheService.download(item2.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", item2.uri);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					result = true;
					break;
				case Menu.FIRST + 12:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								cacheService.cancelDownload(item2.uri);
							}
						}
					}
					result = true;
					break;
				case Menu.FIRST + 13:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case Menu.FIRST + 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case Menu.FIRST + 15:
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isFromSameList = playlist.isSamePlaylist(audioPlaylist);
						// Pause and stop act only on the row the service is currently playing from
						// this list.
						boolean isCurrent = isFromSameList && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 16:
					if (audioService != null && playlist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isFromSameList = playlist.isSamePlaylist(audioPlaylist);
						boolean isCurrent = isFromSameList && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case Menu.FIRST + 17:
					if (audioService != null && playlist != null) {
						boolean doRefresh;
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isFromSameList = playlist.isSamePlaylist(audioPlaylist);
						boolean isCurrent = isFromSameList && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							// Restarting the current row seeks to 0 and clears its saved progress;
							// any other row only has its progress cleared, and only when the cache
							// service is bound.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							doRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							doRefresh = true;
						} else {
							doRefresh = false;
						}
						if (doRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case Menu.FIRST + 18:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item2.uri);
							} else {
								Intent intent = new Intent(
										"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DELETE",
										null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
			}
		}
		// Anything not handled here goes to the superclass.
		return result || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, the list and saved dialog state, then gets the playlist: it asks
		// the manager to load, builds it from resources, or waits for a manager already at work.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio227244_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			viewStub.setInflatedId(View.NO_ID);
			View mainView = viewStub.inflate();
			if (mainView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton fwdButton = (ImageButton) findViewById(R.id.next);
		if (fwdButton != null) {
			fwdButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppNameHelper.getDefaultNameId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or a showing dialog counts as pending track info.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Any start request of an earlier instance is dropped on recreation.
		pendingRefresh = false;
		boolean loadingOrExpanding = (Audio227244_PlaylistManager.isLoadingOrExpanding(
				this));
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio227244_track_types, R.array.Audio227244_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day, or 0 when track info is pending or showing.
				startPlaylistLoad(
						!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A list that does not need expanding is built right here from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.playlistId = "Audio227244/playlist_697102_57219_227244";
				playlistBuilder = playlistBuilder.withResources(this, R.array.Audio227244_track_files,
						R.array.Audio227244_track_titles, R.array.Audio227244_track_descriptions,
						R.array.Audio227244_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				playlistBuilder.ownerName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// A first start while the manager is busy still needs to know whether the list
			// expands; a restored instance already has this flag.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio227244_track_types, R.array.Audio227244_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio227244_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, bannerLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the tint from the toolbar theme until the swatch
		// callback passes a real color.
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog inflates a fresh view kept in trackInfoView for onPrepareDialog; its OK
		// button and cancel both clear showingTrackInfo.
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case GETTING_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog cancels a running lookup and drops the pending
				// item; with no task running it changes nothing.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	private View trackInfoView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is an action, the share item always shows in the toolbar with its icon;
		// otherwise it is removed.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the list can be refreshed, and deferred progress is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the service reference dropped, so no dialog work
		// starts on a destroyed screen.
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
		// Share uses the track the service has prepared, adding the path for remote items;
		// otherwise it describes the list's current item; with nothing to say it names the app.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				String extraTxt = "";
				{
					String title = "";
					if (audioService != null && audioService.isPrepared()) {
						title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							extraTxt = getString(R.string.listening_to, title);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isRemote()) {
							if (extraTxt.length() > 0) {
								extraTxt += " ";
							}
							extraTxt += current.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Reached only when the service has no prepared track and the list has a
						// current index.
						extraTxt = describeTrack(playlist.getCurrentItem());
					}

				}
				// With nothing to describe, the share text names the app instead.
				if (extraTxt.length() == 0) {
					extraTxt = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, extraTxt);
				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items return false, so the superclass also sees the selection.
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a list exists; without one they go to
				// the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll row and playback state on every pause so refreshList can restore them.
		savePlayerState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The info dialog shows each section only when its field is non-empty; the title falls
		// back to the track_has_no_title text.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled unless the dialog is flagged as showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				View h = trackInfoView.findViewById(R.id.artist_heading);
				View v = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.album_heading);
				v = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.year_heading);
				v = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.shoutcast_heading);
				v = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				h = trackInfoView.findViewById(R.id.description_heading);
				v = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (h != null) {
						h.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									// Posted so the scroll runs after layout, when the scroll view
									// can move to the saved offset.
									sv.scrollTo(0, Audio227244.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (h != null) {
						h.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Chooses how to fetch track info. Live streams are looked up over the network unless
			// the path is marked as having failed before; assets are opened from the playlist's
			// folder; any other item is read by path. Every branch ends in the track info dialog or
			// in removal of the progress dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A stream marked bad is not queried again; its dialog opens at once with the
					// empty result.
					if (isNewStreamUri(item.uri)) {
						pendingTrackItem = item;
						HtmlLookupListener listener = new HtmlLookupListener(this, item);
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LookupResult.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Assets are read from the playlist folder when one is set, for example folder
					// F and path P give "F/P".
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							// An empty or null folder, or no playlist yet (a restarted screen
							// loading it again), means the asset path is used as it is, without a
							// prefix.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// A path that cannot be opened ends the lookup and posts the fallback,
							// which still opens a dialog for the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					} else {
						// Other items are read by path on a background task whose callback fills
						// the dialog.
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, as when the dialog is shown again after the lookup
				// ended, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

// ==== OPTIONS MENU =============================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks come from the stored modes, so the menu agrees with the indicators.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int menuId;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = shuffleMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int menuId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The row comes from pendingPosition, since the result carries only the request code.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		// A screen coming back reloads its list: an expanded one is expanded again, a saved one is
		// loaded if older than a day.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio227244_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is kept over a configuration change; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate; the scroll offset is read from the live
		// view only while the dialog is showing.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		// Binds to the audio service unless already bound or a bind is pending, then registers the
		// three receivers and updates the seek bar.
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 is the bind intent; onServiceConnected handles
			// the rest.
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is saving or expanding, cancels the cache
		// task, unbinds, and unregisters the receivers.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio227244_PlaylistManager.isSavingOrExpanding(
					this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet is also undone, so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again and resets the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
		// A white swatch is not used as the controls background; the title text color becomes the
		// control tint either way.
		if (actionBarColor != 0xffffffff) {
			toolbarColor = actionBarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio227244_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached under the "material"
		// name.
		return sParentHelper.isReachable(this,
				"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout holds the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_main);
	}
}
