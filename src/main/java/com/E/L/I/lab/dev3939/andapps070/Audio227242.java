/*
 * Runs a screen that lists one playlist of audio tracks and controls their playback through a
 * bound AudioService, mirroring the service's state in a seek bar, time labels, play and pause
 * buttons and shuffle and repeat icons. The playlist is either built straight from resource arrays
 * or, when those arrays need expanding, obtained from Audio227242_PlaylistManager, which loads,
 * expands and saves a JSON file and answers by broadcast to PlaylistManagerReceiver. onStart binds
 * the audio service and registers the three receivers, and onStop saves, unbinds and unregisters,
 * so service broadcasts reach this screen only between those calls. Per-track context menu actions
 * fetch track info in background tasks shown through managed dialogs 2 and 3, set a track as a
 * ringtone, notification or alarm sound after a chain of permission checks, share text, or drive
 * the audio cache. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * local and the service playlists.
 */
package com.E.L.I.lab.dev3939.andapps070;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Serves as its own click listener for the control buttons and as the list adapter's item-click
 * and context-menu listener, so every user action on this screen is routed through the methods
 * below.
 */
public class Audio227242 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Last text put on the track title label; setTrackTitle records it even when the label is
	 * missing, it is saved and restored across recreation, and the receivers compare it with the
	 * no_track string before blanking the title.
	 */
	private String statusText;
	/**
	 * Each receiver is registered in onStart only while its field is null and unregistered and
	 * nulled again in onStop, so one instance is registered at a time.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A live item whose uri equals this value skips the HTML lookup and shows an empty result
	 * straight away; it is restored from and saved to the instance state bundle.
	 */
	volatile String lastBadStreamUri;
	/**
	 * Item whose info is being fetched; it must be set before showDialog(3) because
	 * onPrepareDialog reads it to start the lookup, and it is saved as a parcelable so the lookup
	 * can restart after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info lookup, or null; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo and clearTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; cache actions check it and fall back to sending intents
	 * to AudioCacheService when it is absent.
	 */
	private AudioCacheService audioCacheService;
	private static boolean sFirstRun = true;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding; it selects
	 * the file and manager path instead of building the playlist in onCreate, and it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog (id 2) is meant to be up; its OK button and cancel clear it, and
	 * onPrepareDialog only fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The six trackInfo fields feed the info dialog; setTrackInfoFromStream fills them and they
	 * are saved and restored so the dialog can be rebuilt after recreation, a null or empty value
	 * hiding its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
	 * the dialog's rows.
	 */
	private View trackInfoView;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
	private boolean retainedInstance;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set in onCreate from the expandability
	 * check and saved across recreation.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Playlist shown in the list; it may be replaced by the service's copy when both are the same
	 * playlist, or by a playlist the manager loaded or expanded.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheHelper;
	/**
	 * -1 until onCreate fills it with AppNameHelper's default, used for the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * Together with pendingTrackIndex this carries a sound-setting request across the permission
	 * dialogs, the system settings screen and the permission callback; -1 means none pending, and
	 * codes 1, 2 and 3 stand for ringtone, notification and alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private TextView titleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused by showToast, so a new shuffle or repeat message replaces the previous text
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Semi-opaque white in ARGB until applyToolbarColors replaces both the active and the inactive
	 * tint.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBound is true only after onServiceConnected; serviceBinding is true from the bind
	 * call until onStop unbinds, which keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so its posts run the dialog work on the main
	 * thread even when a lookup callback arrives elsewhere.
	 */
	private final Handler uiHandler = new Handler();
	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable(){
			@Override
			public final void run(){
				// Each tick flips the label: starting with blinkOn false, the first tick hides the
				// time and sets blinkOn, the second shows it again.
				if(Audio227242.this.currentTimeText != null){
					if(Audio227242.this.blinkOn){
						Audio227242.this.currentTimeText.setVisibility(View.VISIBLE);
					}else{
						Audio227242.this.currentTimeText.setVisibility(View.INVISIBLE);
					}
					Audio227242.this.blinkOn = !Audio227242.this.blinkOn;
				}
			}
		});
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder){
			// The binder is a ServiceBinder whose serviceReference yields the service instance;
			// the same cast is used for the cache service.
			Audio227242.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio227242.this.serviceBound = true;
			// Runs after audioService is assigned because updateSeekBar does nothing useful
			// without the service reference.
			Audio227242.this.updateSeekBar();
			// If the service was already paused when the screen came back, the time label resumes
			// blinking as it would after a Paused broadcast.
			if(Audio227242.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
				if(Audio227242.this.blinkTimer != null){
					Audio227242.this.blinkTimer.start();
				}
			}
			if(Audio227242.this.playlist != null && Audio227242.this.audioService != null){
				Playlist servicePlaylist = Audio227242.this.audioService.getPlaylist();
				// An empty or missing service playlist receives this screen's playlist without
				// starting playback; when the service already holds the same playlist, the screen
				// adopts the service's object so the current index and state shown match what is
				// playing, and any other playlist is left alone.
				if(servicePlaylist == null || servicePlaylist.size() == 0){
					Audio227242.this.audioService.setPlaylist(Audio227242.this.playlist);
					Audio227242.this.audioService.startIndex = 0;
					Audio227242.this.audioService.setPlayOnLoad(false);
				}else if(Audio227242.this.playlist.isSamePlaylist(servicePlaylist)){
					Audio227242.this.playlist = servicePlaylist;
					Audio227242.this.audioService.startIndex = 0;
					Audio227242.this.audioService.setPlayOnLoad(false);
					AudioListAdapter adapter = (AudioListAdapter) Audio227242.this.recyclerView.getAdapter();
					if(adapter != null){
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that was waiting for the service starts the first track now and is
				// consumed.
				if(Audio227242.this.pendingRefresh){
					Audio227242.this.playTrackAt(0);
					Audio227242.this.pendingRefresh = false;
				}
			}
			// Icons are drawn from the saved preference modes, not from the service.
			Audio227242.this.updateShuffleIcon(Audio227242.this.loadShuffleMode());
			Audio227242.this.updateRepeatIcon(Audio227242.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className){
			// Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
			// it.
			Audio227242.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder){
			Audio227242.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio227242.this.cacheBound = true;
			// Tells the cache service which index file holds this screen's cached tracks as soon
			// as it connects.
			Audio227242.this.audioCacheService.loadCacheIndex("Audio227242_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className){
			Audio227242.this.cacheBound = false;
			Audio227242.this.cacheHelper = null;
		}
	};

	// Refreshes the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable(){
		// Reposts itself every 1000 ms only while the service reports playing, so a pause or stop
		// ends the loop by itself; a position of -1 is treated as no position and the label shows
		// 0:00.
		@Override
		public final void run(){
			if(Audio227242.this.audioService != null){
				if(Audio227242.this.seekBar != null){
					int position = Audio227242.this.audioService.getPosition();
					if(position != -1){
						Audio227242.this.seekBar.setProgress(position);
						Audio227242.this.setCurrentTime(TimeFormatter.format(position));
					}else{
						Audio227242.this.seekBar.setProgress(position);
						Audio227242.this.setCurrentTime("0:00");
					}
					if(Audio227242.this.audioService.isPlaying()){
						Audio227242.this.seekBar.postDelayed(Audio227242.this.progressUpdater,
							1000L);
					}
				}
			}
		}
	};


	@Override
	public void playTrack(final int trackIndex){
		if(trackIndex >= 0){
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex){
		if(playlist == null || !playlist.isValidIndex(trackIndex)){
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem != null){
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}else{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only when the device reports a phone type or has no
		// TelephonyManager.
		if(allowRingtone && hasPhoneService()){
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if(allowNotificationSound){
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if(allowAlarmSound){
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(allowShare){
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}


	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio227242_activity_title);
	}


	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}


	protected boolean getHandleCustomWindowColor(){
		return false;
	}


	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	protected boolean isDetailActivity(){
		return false;
	}


	protected boolean isParentReachable(){
		return activityHelper.isReachable(this, "material");
	}


	protected boolean isToolbarEnabled(){
		return true;
	}


	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if writing is now allowed the remembered request moves on to
	 * the storage permission step, otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		if(requestCode == 50){
			if(canWriteSettings()){
				if(pendingRequestCode != -1 && pendingTrackIndex != -1){
					requestSaveStoragePermission(pendingRequestCode,
						pendingTrackIndex);
				}
			}else{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	public void onBackPressed(){
		super.onBackPressed();
	}


	/**
	 * Routes each control button by view id; a null view or an unknown id does nothing.
	 */
	public void onClick(View v){
		if(v != null){
			int viewId = v.getId();
			if(viewId == R.id.play){
				if(audioService != null){
					// Play hands the screen's playlist to the service and starts it with the
					// playlist's current index, or 0 when there is no playlist, as TRACK_INDEX.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}else if(viewId == R.id.pause){
				if(audioService != null){
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}else if(viewId == R.id.stop){
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}else if(viewId == R.id.prev){
				// When the service is playing this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list redraws, with no audio
				// started.
				if(isPlayingThisPlaylist()){
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}else if(playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(viewId == R.id.next){
				if(isPlayingThisPlaylist()){
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}else if(playlist != null){
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(viewId == R.id.indicator_shuffle){
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// playlist object.
				if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}else{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}else if(viewId == R.id.indicator_repeat){
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
				// mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode){
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	/**
	 * The item id is the track index and the group id picks the action; this screen's own menu
	 * adds groups 1 to 4 and 6, while groups 11 to 19 handle caching, playback and rewinding. A -1
	 * id or an unknown group goes to the superclass, every handled group returns true.
	 */
	public boolean onContextItemSelected(MenuItem item){
		int trackIndex = item.getItemId();
		if(trackIndex != -1){
			switch(item.getGroupId()){
				case 1:
					// Sound setting runs as a chain: the write-settings permission first where
					// needed, then the storage permission, then setAsSound.
					if(allowRingtone){
						if(canWriteSettings()){
							requestSaveStoragePermission(1, trackIndex);
						}else{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if(allowNotificationSound){
						if(canWriteSettings()){
							requestSaveStoragePermission(2, trackIndex);
						}else{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if(allowAlarmSound){
						if(canWriteSettings()){
							requestSaveStoragePermission(3, trackIndex);
						}else{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if(allowShare){
						// Share text comes from describeTrack; an empty description falls back to
						// the listening_to string filled with the app name.
						Intent intent = null;
						if(playlist != null){
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null){
								String message = describeTrack(audioItem);
								if(message.length() == 0){
									message = getString(R.string.listening_to,
										AppNameHelper.getAppName(this, appNameId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", message);
							}else{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null){
							startActivity(intent);
						}
					}
					break;
				case 6:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null){
							audioItem.trackType.isLive();
							// The pending item must be set before showDialog(3), since
							// onPrepareDialog starts the lookup from it.
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Downloads only for downloadable, non-live items; group 11 sends AUTOPLAY
						// true in its intent and group 12 false, and the direct calls differ in
						// the same way in their last argument.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()){
							if(audioCacheService != null){
								audioCacheService.download(audioItem.uri,
									false, true);
							}else{
								Intent iDownload = new Intent(
									"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								iDownload.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI",
									audioItem.uri);
								iDownload.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY",
									true);
								startService(iDownload);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()){
							if(audioCacheService != null){
								audioCacheService.download(audioItem.uri,
									false, false);
								// Returning here gives the same result as breaking out, since the
								// method ends with true.
								return true;
							}
							Intent iDownload = new Intent(
								"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							iDownload.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI",
								audioItem.uri);
							iDownload.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.AUTOPLAY",
								false);
							startService(iDownload);
						}
					}
					break;
				case 13:
					if(playlist != null && audioCacheService != null){
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null){
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; playback is not auto-started on load afterwards.
				case 16:
					if(audioService != null && playlist != null){
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)){
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null){
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)){
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Rewinds a track: the current one is also seeked to 0 in the service; either way
				// the cached progress is reset to 0 when the cache service is connected, and the
				// list redraws only if something changed.
				case 18:
					if(audioService != null && playlist != null){
						boolean changeNeeded = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)){
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if(audioCacheService != null){
								audioCacheService.setProgress(playlist.getUri(trackIndex),
									0);
							}
							changeNeeded = true;
						}else if(audioCacheService != null){
							audioCacheService.setProgress(playlist.getUri(trackIndex),
								0);
							changeNeeded = true;
						}
						if(changeNeeded){
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null){
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is connected, otherwise
				// by a DELETE intent carrying the uri.
				case 19:
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null){
							if(audioCacheService != null){
								audioCacheService.deleteCache(audioItem.uri);
							}else{
								Intent iDelete = new Intent(
									"com.E.L.I.lab.dev3939.andapps070.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								iDelete.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.FROM_URI",
									audioItem.uri);
								startService(iDelete);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}else{
			return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * Builds the controls, restores saved state and then picks how the playlist is obtained; the
	 * service and receivers are only wired up later in onStart.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio227242_activity_title);
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if(stub != null){
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its layout; a failed inflate hides
			// the stub.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null){
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(imageButton != null){
			imageButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view, since it is used without a null check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(appNameId == -1){
			appNameId = AppNameHelper.getDefaultNameId(this);
		}
		boolean showing = false;
		if(savedInstanceState != null){
			// Track info counts as showing when the dialog was up or a lookup was still pending,
			// which forces a fresh playlist load below.
			showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingInfoItem != null){
				showing = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null){
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.pendingRefresh = false;
		// Only decides the playlist source when the manager is idle: an expandable list is loaded
		// from its file, anything else is built at once from the resource arrays.
		if(!Audio227242_PlaylistManager.isLoadingOrExpanding(this)){
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio227242_track_types, R.array.Audio227242_track_files);
			if(this.playlistExpandable){
				this.needRefreshAction = true;
				// The max age is 0 while track info is showing or being fetched, forcing a fresh
				// load. Otherwise it is a day, so a cached file up to a
				// day old is reused.
				loadPlaylistFromFile((showing || this.showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			}else{
				// The builder uses the same playlist id as expandPlaylist, and the saved shuffle
				// and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio227242/playlist_697102_57219_227242";
				builder.withResources(this, R.array.Audio227242_track_files,
					R.array.Audio227242_track_titles,
					R.array.Audio227242_track_descriptions,
					R.array.Audio227242_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}else{
			// The manager is already busy, as when the screen is recreated mid-load; no new
			// request is sent and its result arrives by broadcast once onStart registers the
			// receiver. Expandability is recomputed only on a fresh start because otherwise it was
			// restored from the bundle.
			if(savedInstanceState == null){
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio227242_track_types, R.array.Audio227242_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if(Audio227242_PlaylistManager.isExpanding(this)){
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if(display != null){
			this.displayRotation = display.getRotation();
		}
		// Applies theme colors now; onToolbarSwatchReady may recolor later.
		applyToolbarColors(-1);
	}


	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog of a lookup; onPrepareDialog
	 * fills or starts them each time they are shown.
	 */
	protected Dialog onCreateDialog(int dialogId){
		Dialog dialog = null;
		switch(dialogId){
			case 2:
				this.trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public final void onClick(DialogInterface dialog, int which){
							// Clearing the flag on OK and on cancel keeps the dialog from coming
							// back after recreation.
							Audio227242.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel(DialogInterface dialog){
							Audio227242.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog){
						// Cancelling the progress dialog stops the lookup, forgets the item and
						// removes dialog 3 so the next lookup gets a fresh dialog from
						// onCreateDialog.
						if(Audio227242.this.trackInfoTask != null){
							Audio227242.this.trackInfoTask.cancel(true);
							Audio227242.this.trackInfoTask = null;
							Audio227242.this.pendingInfoItem = null;
							Audio227242.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}


	/**
	 * Keeps or removes the share and refresh items, and replays a refresh progress request that
	 * arrived before the menu existed.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.showShareAction){
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		if(this.needRefreshAction){
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady){
				showRefreshAction();
			}
		}else{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	protected void onDestroy(){
		super.onDestroy();
		// Stops a running lookup so its result does not reach a destroyed screen.
		if(this.trackInfoTask != null){
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}


	/**
	 * Handled items return true; anything unhandled falls through to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch(item.getItemId()){
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes apply only when a playlist exists.
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null){
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			// Share text prefers the prepared service: "listening to" plus its title when that is
			// not the no_track string, then the uri of a remote item after a space; otherwise the
			// playlist's current track via describeTrack, and finally the app name.
			String message = "";
			if(audioService != null && audioService.isPrepared()){
				String nowPlaying = audioService.getTrackTitle();
				if(nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))){
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()){
					if(message.length() > 0){
						message += " ";
					}
					message += audioItem.uri;
				}
			}else if(playlist != null && playlist.getCurrentIndex() != -1){
				message = describeTrack(playlist.getCurrentItem());
			}
			if(message.length() == 0){
				message = getString(R.string.listening_to,
					AppNameHelper.getAppName(this, appNameId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	protected void onPause(){
		super.onPause();
		// Saves scroll position, playback state and current track to preferences whenever the
		// screen leaves the foreground.
		savePlaylistState();
		this.retainedInstance = false;
	}


	/**
	 * Runs each time a managed dialog is shown; for dialog 2 it fills rows from the trackInfo
	 * fields, for dialog 3 it starts the lookup suited to the pending item.
	 */
	protected void onPrepareDialog(int dialogId, Dialog dialog){
		super.onPrepareDialog(dialogId, dialog);
		View artistText;
		View artistLine;
		View artistHeading;
		View albumHeading;
		View albumLine;
		View albumText;
		View yearHeading;
		View yearLine;
		View yearText;
		View shoutcastHeading;
		View shoutcastLine;
		View shoutcastText;
		View descriptionHeading;
		View descriptionLine;
		View descriptionText;
		if(dialogId == 2){
			// Each row (heading, divider line, text) is shown only when its value is non-empty and
			// hidden with GONE otherwise.
			if(this.showingTrackInfo && this.trackInfoView != null){
				TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if(title != null){
					if(this.trackInfoTitle != null &&
						this.trackInfoTitle.length() > 0){
						title.setText(this.trackInfoTitle);
					}else{
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null &&
					this.trackInfoArtist.length() > 0){
					if(artistHeading != null){
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null){
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null){
						((TextView) artistText).setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}else{
					if(artistHeading != null){
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null){
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null){
						artistText.setVisibility(View.GONE);
					}
				}
				albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				albumLine = this.trackInfoView.findViewById(R.id.album_line);
				albumText = this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null &&
					this.trackInfoAlbum.length() > 0){
					if(albumHeading != null){
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null){
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null){
						((TextView) albumText).setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}else{
					if(albumHeading != null){
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null){
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null){
						albumText.setVisibility(View.GONE);
					}
				}
				yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				yearLine = this.trackInfoView.findViewById(R.id.year_line);
				yearText = this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null &&
					this.trackInfoYear.length() > 0){
					if(yearHeading != null){
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null){
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null){
						((TextView) yearText).setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}else{
					if(yearHeading != null){
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null){
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null){
						yearText.setVisibility(View.GONE);
					}
				}
				shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null &&
					this.trackInfoShoutcast.length() > 0){
					if(shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null){
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null){
						((TextView) shoutcastText).setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}else{
					if(shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null){
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null){
						shoutcastText.setVisibility(View.GONE);
					}
				}
				descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null &&
					this.trackInfoDescription.length() > 0){
					if(descriptionHeading != null){
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null){
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null){
						((TextView) descriptionText).setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if(scrollView != null){
							// Scrolling is posted so it runs after the description text has been
							// laid out.
							scrollView.post(new Runnable(){
								@Override
								public final void run(){
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}else{
					if(descriptionHeading != null){
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null){
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null){
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}else if(dialogId == 3){
			final AudioItem item = this.pendingInfoItem;
			if(item != null){
				// Live items go to an HTML lookup of the stream; assets are read through a file
				// descriptor; anything else is looked up by its uri.
				if(item.trackType.isLive()){
					// Skip the stream lookup when this URL already failed last time.
					if(isNewStreamUri(item.uri)){
						pendingInfoItem = item;
						TrackLookupListener listener = new TrackLookupListener(this, item);
						Audio227242.this.trackInfoTask = new HtmlTrackInfoTask(listener);
						Audio227242.this.trackInfoTask.execute(new String[]{item.uri});
					}else{
						showTrackInfo(item, LookupResult.empty());
					}
				}else{
					pendingInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback(this, item);
					AssetFileDescriptor afd;
					if(item.isAsset()){
						Audio227242.this.trackInfoTask = new AssetTrackInfoTask(listener);
						try{
							String filePath = item.uri;
							// No playlist yet, as while a restarted screen loads it again, counts
							// as no folder.
							String audioFolder = Audio227242.this.playlist != null ? Audio227242.this.playlist.folder : null;
							// The asset path gets the playlist folder prefix, for example folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if(audioFolder != null && !"".equals(audioFolder)){
								filePath = audioFolder + "/" + filePath;
							}
							afd = getAssets().openFd(filePath);
							Audio227242.this.trackInfoTask.execute(new AssetFileDescriptor[]{afd});
						}catch(IOException e){
							e.printStackTrace();
							Audio227242.this.trackInfoTask = null;
							pendingInfoItem = null;
							if(uiHandler != null){
								uiHandler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}else{
						Audio227242.this.trackInfoTask = new LocalTrackInfoTask(listener);
						Audio227242.this.trackInfoTask.execute(new String[]{item.uri});
					}
				}
			}else{
				// With no pending item a failure task is posted instead of starting a lookup.
				if(uiHandler != null){
					uiHandler.post(new TrackInfoFailureTask(this));
				}
			}
		}
	}


	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null){
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null){
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem checkedItem = submenu.findItem(
					(mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null){
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null){
			SubMenu submenu = repeatItem.getSubMenu();
			if(submenu != null){
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(mode){
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(itemId);
				if(checkedItem != null){
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Codes 1, 2 and 3 match the pending request codes; only the first grant result is read, and
	 * the pending request is cleared whatever the outcome.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
																				 int[] grantResults){
		switch(requestCode){
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}


	protected void onRestart(){
		super.onRestart();
		// An expandable playlist is fetched again on restart: an EXPANDED status starts a new
		// expansion and a SAVED status reloads the file, reusing it when no more than a day old.
		if(this.playlistExpandable){
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio227242_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(playlistStatus == PlaylistStatus.SAVED){
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}


	protected void onResume(){
		super.onResume();
	}


	public Object onRetainCustomNonConfigurationInstance(){
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Keys written here are the ones onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(pendingInfoItem != null){
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is read live from the dialog only while it is showing, otherwise the
		// last stored value is saved.
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null){
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	protected void onStart(){
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		// serviceBinding stops a second bind while the first connection is still pending.
		if(!serviceBound && !serviceBinding){
			serviceBinding = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps070.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Each receiver is created and registered only when absent, so a repeated onStart cannot
		// register a second copy.
		if(audioReceiver == null){
			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null){
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null){
			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null){
			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null){
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// May leave the seek bar disabled until the service connects and onServiceConnected calls
		// this again.
		updateSeekBar();
	}


	protected void onStop(){
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if(this.playlistExpandable){
			if(!Audio227242_PlaylistManager.isSavingOrExpanding(this)){
				savePlaylist();
			}
		}
		if(this.cacheStatusTask != null){
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// Unbinding, also of a bind not connected yet, resets both flags, so onStart binds again
		// next time.
		if(this.serviceBound || this.serviceBinding){
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if(this.audioReceiver != null){
			unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}
		if(this.ringtoneReceiver != null){
			unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(this.playlistReceiver != null){
			unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		// Clearing these makes setTrackTitle and updateSeekBar look the views up again, and
		// updateSeekBar refills the title only while titleText is null.
		this.titleText = null;
		this.seekBar = null;
		hideRefreshAction();
	}


	protected void onToolbarSwatchReady(int toolbarColor, int titleColor){
		// -1 means no toolbar color was found, so the controls keep their background; the title
		// color still goes to applyToolbarColors, where -1 falls back to the theme.
		if(toolbarColor != -1){
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsView != null){
				musicControlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}


	protected void onUserLeaveHint(){
	}


	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}


	private static String getEventName(){
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * The playlist handed to the manager has the id and modes but not the resource arrays, which
	 * travel as extras; the manager expands, saves and answers with PLAYLIST_EXPANDED or ERROR,
	 * while the refresh item shows progress meanwhile.
	 */
	private void expandPlaylist(){
		Intent i = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio227242_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio227242/playlist_697102_57219_227242";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerName = getClass().getName();
		// The static hand-off must happen before startService so the manager finds the playlist
		// when the intent arrives.
		Audio227242_PlaylistManager.setPlaylist(builder.build());
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio227242_track_files);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio227242_track_titles);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio227242_track_descriptions);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio227242_track_types);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
			"Audio227242_playlist.json");
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}


	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState, 0 when none was saved.
	 */
	void refreshList(){
		if(recyclerView != null){
			AudioListAdapter adapter;
			if(recyclerView.getAdapter() == null){
				adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio227242);
				recyclerView.setAdapter(adapter);
			}else{
				adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null){
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				int listIndex = prefs.getInt("listIndex", 0);
				if(this.layoutManager != null){
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused session of this playlist is not restarted.
			if(this.pendingRefresh && playlist != null &&
				audioService != null){
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !playingPlaylist)){
					playTrackAt(0);
				}
				this.pendingRefresh = false;
			}
		}
	}


	/**
	 * Needs external storage reported as "mounted"; live streams and, on devices without a phone,
	 * ringtones are refused with a toast, and otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType){
		if("mounted".equals(Environment.getExternalStorageState())){
			if(playlist != null){
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)){
					item = playlist.getItem(trackIndex);
				}
				if(item != null){
					if(item.trackType.isLive()){
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}else if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}else{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Looks the seek bar up again on every call and enables it only while the service holds this
	 * playlist; the maximum is the service's duration, so positions and the bar share the same
	 * units.
	 */
	private void updateSeekBar(){
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null){
			if(this.audioService != null && isPlayingThisPlaylist()){
				seekBar.setEnabled(true);
				boolean serviceReady = this.audioService.isPrepared();
				if(serviceReady){
					seekBar.setMax(this.audioService.getDuration());
				}
				if(serviceReady){
					if(this.titleText == null){
						setTrackTitle(this.audioService.getTrackTitle());
					}
					// A position or duration of -1 shows as 0:00.
					int position = this.audioService.getPosition();
					if(position != -1){
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}else{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if(duration != -1){
						setTotalTime(TimeFormatter.format(duration));
					}else{
						setTotalTime("0:00");
					}
					// Starts the once-a-second updater only while playing.
					if(this.audioService.isPlaying()){
						seekBar.postDelayed(this.progressUpdater,
							1000L);
					}
				}else{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener(){
						public final void onProgressChanged(SeekBar seekBar, int seekPosition,
																								boolean fromUser){
							// Only user drags seek, and only while the service still holds this
							// playlist; the time label follows the drag either way.
							if(fromUser &&
								audioService != null){
								if(isPlayingThisPlaylist()){
									audioService.seekTo(seekPosition);
								}
								setCurrentTime(TimeFormatter.format(seekPosition));
							}
						}

						public final void onStartTrackingTouch(SeekBar seekBar){
						}

						public final void onStopTrackingTouch(SeekBar seekBar){
						}
					});
				updatePlayPauseButtons(this.audioService.isPlaying());
			}else{
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Asks the manager to load the JSON file, accepting it only if no older than maxAge
	 * milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylistFromFile(long maxAge){
		Intent i = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.LOAD",
			null, this, Audio227242_PlaylistManager.class);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
			"Audio227242_playlist.json");
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}


	private void savePlaylist(){
		Intent i = new Intent("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.action.SAVE",
			null, this, Audio227242_PlaylistManager.class);
		i.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME",
			"Audio227242_playlist.json");
		// The playlist is handed over before startService so the manager has it when the save
		// intent arrives.
		Audio227242_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}


	private void savePlaylistState(){
		if(this.layoutManager != null){
			// -1 means no row is fully visible, which is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1){
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null){
					editor.putInt("listIndex", listIndex);
					if(playlist != null){
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the screen
					// pauses.
					editor.commit();
				}
			}
		}
	}


	/**
	 * Expands the refresh item's action view to show progress, or, before the menu exists, sets
	 * progressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction(){
		if(this.refreshMenuItem != null){
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
			return;
		}
		this.progressWhenReady = true;
	}


	private void hideRefreshAction(){
		if(this.refreshMenuItem != null){
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}


	private void setTrackTitle(String title){
		this.statusText = title;
		if(this.titleText == null){
			this.titleText = (TextView) findViewById(R.id.track_title);
		}
		if(this.titleText != null){
			this.titleText.setText(title);
		}
	}


	private void setCurrentTime(String currentTime){
		if(this.currentTimeText == null){
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(this.currentTimeText != null){
			this.currentTimeText.setText(currentTime);
		}
	}


	private void setTotalTime(String totalTime){
		if(this.totalTimeText == null){
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(this.totalTimeText != null){
			this.totalTimeText.setText(totalTime);
		}
	}


	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncPlaylistWithService(Playlist newPlaylist){
		// Nothing changes when the service or the new playlist is missing; with no service
		// playlist the new one is simply handed over.
		if(this.audioService != null && newPlaylist != null){
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null){
				Playlist.prepareCompare();
				// When the service's list equals the screen's current one, only the playback state
				// is copied; a list with a different identity stops the sync without touching the
				// service.
				if(!servicePlaylist.isEqualTo(this.playlist)){
					if(!servicePlaylist.isSamePlaylist(newPlaylist)){
						return;
					}
					// Keeps the service's index if the new list has the same track there;
					// otherwise it searches for the service's item by equality, then by uri. For
					// example, a service at index 3 playing X, with X at index 5 in the new list,
					// moves the new list to 5; -1 leaves its index alone.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 ||
						!AudioItem.sameTrack(newPlaylist.getItem(index),
							this.audioService.getCurrentItem())){
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if(serviceItem != null){
							index = newPlaylist.indexOf(serviceItem);
							if(index == -1){
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}else{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}


	/**
	 * LookupResult.empty() and null both mean no stream data: the title is the item's own and the
	 * stream section is blank.
	 */
	private void setTrackInfoFromStream(AudioItem item, LookupResult result){
		if(result != null && result != LookupResult.empty()){
			String lineSeparator = System.getProperty("line.separator");
			if(result.getSongTitle().length() > 0){
				// For item "Radio" and song "Tune" the title becomes "Radio", two line separators,
				// then "Tune".
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			}else{
				this.trackInfoTitle = item.title;
			}
			// The stream section lists online or offline (status non-zero is online), current and
			// unique listeners, peak, maximum and bitrate, one per line.
			this.trackInfoShoutcast = new StringBuilder()
				.append(result.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners)))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate)))
				.toString();
		}else{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are emptied so the dialog hides those rows; the description comes
		// from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}


	/**
	 * May be reached from a lookup callback; task state is cleared at once, while the dialog work
	 * is posted to the main thread to close the progress dialog, fill the fields, reset the scroll
	 * and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result){
		this.trackInfoTask = null;
		this.pendingInfoItem = null;
		if(this.uiHandler != null){
			this.uiHandler.post(new Runnable(){
				@Override
				public final void run(){
					Audio227242.this.removeDialog(3);
					Audio227242.this.setTrackInfoFromStream(item, result);
					Audio227242.this.trackInfoScrollY = 0;
					Audio227242.this.showingTrackInfo = true;
					Audio227242.this.showDialog(2);
					Audio227242.this.isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup: drops the pending item and the task.
	 */
	void clearTrackInfo(){
		this.trackInfoTask = null;
		this.pendingInfoItem = null;
	}

	/**
	 * A dialog for a new lookup starts at the top.
	 */
	void bindTrackInfo(){
		this.trackInfoScrollY = 0;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message){
		if(message != null && message.length() > 0){
			if(this.toast == null){
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null){
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}


	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewStreamUri(String uri){
		return uri != null && !uri.equals(this.lastBadStreamUri);
	}


	/**
	 * Builds "title (artist, album, year)" with only the present parts, for example title "Song",
	 * artist "A", year "1999" gives "Song (A, 1999)"; remote items add a space and the uri. With
	 * no title the uri alone is used, and an empty result returns "" so callers can fall back.
	 */
	private String describeTrack(AudioItem audioItem){
		String trackText = "";
		if(audioItem != null){
			String artist;
			trackText = audioItem.title;
			if(trackText != null && trackText.length() > 0){
				artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if(artist != null && artist.length() > 0){
					hasArtist = true;
				}
				if(album != null && album.length() > 0){
					hasAlbum = true;
				}
				if(year != null && year.length() > 0){
					hasYear = true;
				}
				if(hasArtist || hasAlbum || hasYear){
					trackText += " (";
					if(hasArtist){
						trackText += artist;
						if(hasAlbum){
							trackText += ", " + album;
						}
						if(hasYear){
							trackText += ", " + year;
						}
					}else if(hasAlbum){
						trackText += album;
						if(hasYear){
							trackText += ", " + year;
						}
					}else if(hasYear){
						trackText += year;
					}
					trackText += ")";
				}
				if(audioItem.isRemote()){
					if(trackText.length() > 0){
						trackText += " ";
					}
					trackText += audioItem.uri;
				}
			}else if(audioItem.uri != null && audioItem.uri.length() > 0){
				trackText = audioItem.uri;
			}else{
				trackText = "";
			}
		}
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}


	/**
	 * The item is fetched through the adapter, so nothing plays before refreshList has set one;
	 * the service gets this playlist and a play intent with the index, and binds with the same
	 * intent if not yet bound.
	 */
	private void playTrackAt(int trackIndex){
		if(this.playlist != null){
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if(adapter != null){
			audioItem = adapter.getItem(trackIndex);
		}
		if(audioItem != null && this.audioService != null){
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setPlayOnLoad(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
				this, this.audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps070.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the title is refilled from the service on the next updateSeekBar.
			this.titleText = null;
			if(!this.serviceBound){
				this.serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}else{
				updateSeekBar();
			}
		}
	}


	/**
	 * False when either side is missing or the service holds a different playlist.
	 */
	private boolean isPlayingThisPlaylist(){
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}


	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing){
		int visibility;
		if(playing && this.isPlayingThisPlaylist()){
			visibility = 1;
		}else{
			visibility = 0;
		}
		if(this.playButton == null){
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if(this.playButton != null){
			if(visibility != 0){
				this.playButton.setVisibility(View.GONE);
			}else{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null){
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(this.pauseButton != null){
			if(visibility != 0){
				this.pauseButton.setVisibility(View.VISIBLE);
			}else{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Only the three RingtoneManager types are valid. Any other value throws.
	 */
	private String getSoundTypeName(int soundType){
		switch(soundType){
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}


	/**
	 * Reads the stored mode name, SEQUENTIAL when absent; Enum.valueOf throws for an unknown name,
	 * and the fallbacks below apply only if the preferences object is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode(){
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null){
			shuffleMode = Playlist.ShuffleMode.valueOf(
				sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null){
			if(this.playlist != null){
				shuffleMode = this.playlist.shuffleMode;
			}else if(this.audioService != null){
				shuffleMode = this.audioService.getShuffleMode();
			}else{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	/**
	 * Shuffles the local list, then the service's list only when isSameContent says it differs
	 * from the local one, so a shared list is not shuffled twice; the mode is saved and toasted
	 * when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
		if(this.playlist != null){
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(this.audioService != null){
			servicePlaylist = this.audioService.getPlaylist();
		}
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
				boolean needsShuffle = false;
				if(this.playlist == null || !servicePlaylist.isSameContent(this.playlist)){
					needsShuffle = true;
				}
				if(needsShuffle){
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and anything else reset
	 * the drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode){
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null){
			switch(shuffleMode){
				case SHUFFLE:
					shuffleButton.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Same pattern as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode(){
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null){
			repeatMode = Playlist.RepeatMode.valueOf(
				sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null){
			if(this.playlist != null){
				repeatMode = this.playlist.repeatMode;
			}else if(this.audioService != null){
				repeatMode = this.audioService.getRepeatMode();
			}else{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	/**
	 * Updates the service, the local playlist, the icon and the preference, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
		if(this.audioService != null){
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null){
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.E.L.I.lab.dev3939.andapps070.AudioActivity",	MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}


	/**
	 * Picks the icon and tint per repeat mode; in ALL_TRACKS the second setColorFilter replaces
	 * the first, so the control color is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode){
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null){
			switch(repeatMode){
				case OFF:
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Stores the request, then either asks for storage permission, with a rationale dialog first
	 * when the system advises one, or acts at once when already granted; the permission answer
	 * arrives in onRequestPermissionsResult with the same code.
	 */
	private void requestSaveStoragePermission(int requestCode, int trackIndex){
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")){
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						public final void onClick(DialogInterface dialog, int which){
							switch(which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio227242.this, 
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 
										Audio227242.this.pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									Audio227242.this.pendingRequestCode = -1;
									Audio227242.this.pendingTrackIndex = -1;
									return;
								default:
									// Any answer other than OK, and cancelling, drop the pending
									// request.
									Audio227242.this.pendingRequestCode = -1;
									Audio227242.this.pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						public final void onCancel(DialogInterface dialog){
							Audio227242.this.pendingRequestCode = -1;
							Audio227242.this.pendingTrackIndex = -1;
						}
					});
			}else{
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}else{
			switch(requestCode){
				case 1:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}


	/**
	 * Stores the request and explains it; OK opens the system write-settings screen for this
	 * package with code 50, which onActivityResult handles, while cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex){
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which){
						switch (which){
							case Dialog.BUTTON_NEGATIVE:
								Audio227242.this.pendingRequestCode = -1;
								Audio227242.this.pendingTrackIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps070"));
								Audio227242.this.startActivityForResult(intent, 50);
								break;
							default:
								Audio227242.this.pendingRequestCode = -1;
								Audio227242.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
			new DialogInterface.OnCancelListener(){
				public final void onCancel(DialogInterface dialog){
					Audio227242.this.pendingRequestCode = -1;
					Audio227242.this.pendingTrackIndex = -1;
				}
		});
	}


	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener onClickListener,
																		DialogInterface.OnCancelListener onCancelListener){
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}


	/**
	 * Below Android M writing settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	/**
	 * A missing TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhoneService(){
		TelephonyManager telephony =
			(TelephonyManager) getSystemService("phone");
		return telephony == null ||
			telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * -1 means no swatch is available, so the control color comes from the toolbar theme. The
	 * inactive color derives from the control color.
	 */
	private void applyToolbarColors(int titleColor){
		if(titleColor == -1){
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0){
				this.controlColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}else{
			this.controlColor = titleColor;
		}
		// The inactive tint starts equal to the control color and is derived from the toolbar
		// theme when one resolves.
		this.inactiveColor = this.controlColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0){
			this.inactiveColor = ThemeUtils.inactiveColorFor(ThemeUtils.createThemedContext(this, toolbarTheme),
				this.controlColor);
		}
		// Play, pause, skip buttons and time labels take the control color while the shuffle and
		// repeat indicators take the inactive color; later icon updates retint them.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if(icon != null){
			icon.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if(icon != null){
			icon.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null){
			trackTitle.setTextColor(this.controlColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null){
			currentTime.setTextColor(this.controlColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if(icon != null){
			icon.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if(icon != null){
			icon.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if(icon != null){
			icon.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if(icon != null){
			icon.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null){
			totalTime.setTextColor(this.controlColor);
		}
	}


	/**
	 * Reacts to the playlist manager's broadcasts: loaded and expanded playlists replace the
	 * screen's list and are synced with the service, a missing file triggers expansion, and errors
	 * only matter when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			boolean updateService;
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				updateService = true;
				// Decided before the playlist is replaced: the loaded list is pushed to the
				// service unless the service is absent or holds a different playlist.
				if(Audio227242.this.audioService == null ||
					Audio227242.this.audioService.getPlaylist() != null &&
					!Audio227242.this.audioService.getPlaylist().isSamePlaylist(Audio227242.this.playlist)){
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio227242.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio227242.this.loadShuffleMode();
				Playlist loadedPlaylist = Audio227242_PlaylistManager.getPlaylist();
				if(loadedPlaylist != null){
					// The saved modes override those stored in the file.
					Audio227242.this.playlist = loadedPlaylist;
					Audio227242.this.playlist.repeatMode = repeatMode;
					Audio227242.this.playlist.shuffleMode = shuffleMode;
					Audio227242.this.syncPlaylistWithService(Audio227242.this.playlist);
					Audio227242.this.refreshList();
					Audio227242.this.updateShuffleIcon(Audio227242.this.loadShuffleMode());
					Audio227242.this.updateRepeatIcon(Audio227242.this.loadRepeatMode());
					// Writes the list back through the manager after adopting it.
					Audio227242.this.savePlaylist();
					if(updateService){
						Audio227242.this.audioService.setPlaylist(Audio227242.this.playlist);
						Audio227242.this.audioService.startIndex = 0;
					}
					Audio227242.this.updateSeekBar();
					if(Audio227242.this.audioService != null &&
						Audio227242.this.isPlayingThisPlaylist() &&
						Audio227242.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
						if(Audio227242.this.blinkTimer != null){
							Audio227242.this.blinkTimer.start();
						}
					}
				}
			}else if("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// No usable file, so the playlist is built by expansion instead.
				Audio227242.this.expandPlaylist();
			}else{
				if("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
					// Same adoption as for a loaded list, without saving here, since
					// expandPlaylist asked the manager to save after expanding; the refresh
					// progress ends either way.
					updateService = true;
					if(Audio227242.this.audioService == null ||
						Audio227242.this.audioService.getPlaylist() != null &&
						!Audio227242.this.audioService.getPlaylist().isSamePlaylist(Audio227242.this.playlist)){
						updateService = false;
					}
					Playlist.RepeatMode repeatMode = Audio227242.this.loadRepeatMode();
					Playlist.ShuffleMode shuffleMode = Audio227242.this.loadShuffleMode();
					Playlist expandedPlaylist = Audio227242_PlaylistManager.getPlaylist();
					if(expandedPlaylist != null){
						Audio227242.this.playlist = expandedPlaylist;
						Audio227242.this.playlist.repeatMode = repeatMode;
						Audio227242.this.playlist.shuffleMode = shuffleMode;
						Audio227242.this.syncPlaylistWithService(Audio227242.this.playlist);
						Audio227242.this.refreshList();
						Audio227242.this.updateShuffleIcon(Audio227242.this.loadShuffleMode());
						Audio227242.this.updateRepeatIcon(Audio227242.this.loadRepeatMode());
						if(updateService){
							Audio227242.this.audioService.setPlaylist(Audio227242.this.playlist);
							Audio227242.this.audioService.startIndex = 0;
						}
					}
					Audio227242.this.hideRefreshAction();
				}else{
					if("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
					}else if("com.E.L.I.lab.dev3939.andapps070.Audio227242.PlaylistManager.broadcast.ERROR".equals(action)){
						String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS");
						if(statusString != null){
							// Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING
							// ends the refresh progress.
							switch (PlaylistStatus.valueOf(statusString)){
								case ERROR_EXPANDING:
									Audio227242.this.hideRefreshAction();
									return;
								default:
									return;
							}
						}
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.RINGTONE_SET".equals(action)){
			}else if("com.E.L.I.lab.dev3939.andapps070.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
		}
	}


	/**
	 * Every broadcast is ignored unless the service holds this playlist; state changes update
	 * buttons, seek bar, time and title and then redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(Audio227242.this.isPlayingThisPlaylist()){
				if("com.E.L.I.lab.dev3939.andapps070.broadcast.STATE_CHANGED".equals(action)){
					String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.STATE");
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.PLAYER_TYPE", 0);
					// The state extra is a PlaybackState name; a null or unknown name makes
					// valueOf throw.
					switch (AudioService.PlaybackState.valueOf(stateString)){
						// Preparing resets the bar and time, shows pause and stops any blinking.
						case Preparing:
							if(Audio227242.this.audioService != null){
								Audio227242.this.setTrackTitle(Audio227242.this.audioService.getTrackTitle());
							}
							Audio227242.this.updatePlayPauseButtons(true);
							if(Audio227242.this.blinkTimer != null && Audio227242.this.currentTimeText != null){
								Audio227242.this.blinkTimer.stop();
								Audio227242.this.currentTimeText.setVisibility(View.VISIBLE);
							}
							if(Audio227242.this.seekBar != null){
								Audio227242.this.seekBar.setProgress(0);
							}
							Audio227242.this.setCurrentTime("0:00");
							break;
						case Paused:
							Audio227242.this.updatePlayPauseButtons(false);
							if(Audio227242.this.blinkTimer != null){
								Audio227242.this.blinkTimer.start();
							}
							break;
						case Playing:
							Audio227242.this.updateSeekBar();
							Audio227242.this.updatePlayPauseButtons(true);
							if(Audio227242.this.blinkTimer != null && Audio227242.this.currentTimeText != null){
								Audio227242.this.blinkTimer.stop();
								Audio227242.this.currentTimeText.setVisibility(View.VISIBLE);
							}
							break;
						// Stopped resets the bar and time, shows play, stops blinking and blanks
						// the title unless it already shows no_track.
						case Stopped:
							if(Audio227242.this.seekBar == null){
								Audio227242.this.seekBar = (SeekBar) Audio227242.this.findViewById(R.id.seekbar);
							}
							if(Audio227242.this.seekBar != null){
								Audio227242.this.seekBar.setProgress(0);
							}
							Audio227242.this.setCurrentTime("0:00");
							Audio227242.this.updatePlayPauseButtons(false);
							if(Audio227242.this.blinkTimer != null){
								if(Audio227242.this.currentTimeText != null){
									Audio227242.this.blinkTimer.stop();
									Audio227242.this.currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							if(Audio227242.this.statusText != null &&
								!Audio227242.this.statusText.equals(Audio227242.this.getString(R.string.no_track))){
								Audio227242.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio227242.this.recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else if("com.E.L.I.lab.dev3939.andapps070.broadcast.POSITION_CHANGED".equals(action)){
					if(Audio227242.this.seekBar != null){
						int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.extra.SEEK_POSITION", 0);
						Audio227242.this.seekBar.setProgress(seekPosition);
						Audio227242.this.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}else if("com.E.L.I.lab.dev3939.andapps070.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
					String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, new text blanks the title unless
					// it already shows no_track.
					if(nowPlayingText == null || nowPlayingText.length() == 0){
						nowPlayingText = Audio227242.this.getString(R.string.no_track);
					}else if(Audio227242.this.audioService != null &&
						Audio227242.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						Audio227242.this.statusText != null &&
						!Audio227242.this.statusText.equals(Audio227242.this.getString(R.string.no_track))){
						nowPlayingText = "";
					}
					Audio227242.this.setTrackTitle(nowPlayingText);
				}else if(!"com.E.L.I.lab.dev3939.andapps070.broadcast.TRACK_CHANGED".equals(action)){
					// TRACK_CHANGED causes no update; an error message replaces the title.
					if("com.E.L.I.lab.dev3939.andapps070.broadcast.ERROR".equals(action)){
						String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.extra.ERROR_MESSAGE");
						if(errorMessage != null){
							Audio227242.this.setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}


	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheStatusTask extends AsyncTask{
		/**
		 * Must be set before execute; the background pass reads the playlist and both services
		 * through it.
		 */
		Audio227242 activity;


		/**
		 * On Wi-Fi a downloaded flag survives only if the cached file exists, otherwise it is
		 * cleared. When mobile data is available, queued downloadable non-live items start
		 * downloading; PLAYING or STREAMING marks on tracks other than the current one become
		 * STOPPED. The current track's state is then set from the service, and the loop stops
		 * early on cancellation.
		 */
		protected final Object doInBackground(Object[] params){
			boolean changesMade = false;
			if(this.activity.playlist != null &&
				this.activity.audioCacheService != null){
				boolean downloadsAllowed = NetworkChecker.isWifi();
				boolean queuingAllowed = NetworkChecker.isMobile();
				if(this.activity.audioService != null){
					boolean alreadyPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = alreadyPlaying
						? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for(int iTrack = 0; iTrack < trackCount && !isCancelled(); iTrack++){
						AudioItem item = this.activity.playlist.getItem(iTrack);
						if(item != null){
							String mediaIdentifier = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if(this.activity.audioCacheService.contains(mediaIdentifier)){
								CacheItem cachedItem = this.activity.audioCacheService.getItem(mediaIdentifier);
								boolean allowDownload = false;
								if(cachedItem.downloaded){
									allowDownload = downloadsAllowed &&
										this.activity.audioCacheService != null &&
										mediaIdentifier != null &&
										mediaIdentifier.length() > 0 &&
										new File(this.activity.audioCacheService.getFilePath(mediaIdentifier)).exists();
									// For example, a downloaded item whose file is missing gets
									// its flag cleared and the list is marked as changed.
									if(!allowDownload){
										this.activity.audioCacheService.setDownloaded(mediaIdentifier, false);
										changesMade = true;
									}
								}
								CacheItem.CacheState mediaStatus = cachedItem.state;
								if(queuingAllowed &&
									mediaStatus == CacheItem.CacheState.QUEUED){
									if(item.isDownloadable() && !item.trackType.isLive()){
										this.activity.audioCacheService.download(
											item.uri, false, false);
									}
								}else if(((mediaStatus == CacheItem.CacheState.PLAYING) ||
									(mediaStatus == CacheItem.CacheState.STREAMING)) &&
									(!alreadyPlaying || !isCurrentItem)){
									this.activity.audioCacheService.setStatus(mediaIdentifier,
										CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							if(alreadyPlaying && isCurrentItem){
								if(this.activity.audioService.isPlaying()){
									if(this.activity.audioService.isStreaming()){
										this.activity.audioCacheService.setStatus(
											mediaIdentifier, CacheItem.CacheState.STREAMING);
									}else{
										this.activity.audioCacheService.setStatus(
											mediaIdentifier, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								}else if(this.activity.audioService.isPaused()){
									this.activity.audioCacheService.setStatus(
										mediaIdentifier, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				}else{
					// Without the audio service only the downloaded flags are checked.
					int trackCount = this.activity.playlist.size();
					for(int iTrack = 0; iTrack < trackCount && !isCancelled(); iTrack++){
						AudioItem item = this.activity.playlist.getItem(iTrack);
						if(item != null){
							String mediaIdentifier = item.uri;
							if(this.activity.audioCacheService.contains(mediaIdentifier)){
								CacheItem cachedItem = this.activity.audioCacheService.getItem(mediaIdentifier);
								if(cachedItem.downloaded){
									boolean canDownload = downloadsAllowed &&
										this.activity.audioCacheService != null &&
										mediaIdentifier != null &&
										mediaIdentifier.length() > 0 &&
										new File(this.activity.audioCacheService.getFilePath(mediaIdentifier)).exists();
									if(!canDownload){
										this.activity.audioCacheService.setDownloaded(mediaIdentifier, false);
										changesMade = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changesMade);
		}


		protected final void onCancelled(){
		}


		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result){
			Boolean changesMade = (Boolean)result;
			if(!isCancelled()){
				if(changesMade){
					if(this.activity.recyclerView != null){
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}


}
