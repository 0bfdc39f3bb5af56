/*
 * Loads, expands and saves a single shared playlist on a background worker thread. Each stage's
 * status is kept in a field and also stored in private SharedPreferences, so other components can
 * query it through the static status checks. onHandleIntent handles LOAD, EXPAND and SAVE intents
 * one at a time and reports each result as a broadcast. The static currentPlaylist holds the last
 * successfully loaded or expanded playlist, and it is what EXPAND and SAVE work on. CANCEL is
 * handled in onStartCommand on the main thread, which marks the active loader or expander
 * cancelled and stops the service.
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

public class Audio227244_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers. It changes only on a successful LOAD or EXPAND, or
	 * through setCurrentPlaylist, so a failed or cancelled load leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status, read by onDestroy and copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, like expander below, so onStartCommand and onDestroy can cancel the work
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens without cancel or failure and its timestamp is
	 * within maxAgeInMilliSecs; a maximum age of 0 or less turns the check off. For example, with
	 * the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago gives STALE and is
	 * not read, and a timestamp in the future (negative age) is also treated as STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening is not counted in the age.
				long ts = System.currentTimeMillis();
				loader.open(this, filename);
				// When the loader is cancelled, no status is set here and null is returned, so the
				// caller reports the cancel; a failed loader gives ERROR_LOADING.
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					long age = ts - loader.timestamp;
					if (maxAgeInMilliSecs <= 0L || (age >= 0L && age <= maxAgeInMilliSecs)) {
						// FRESH is set only after readPlaylist returns; if it throws, the
						// IOException handler sets ERROR_LOADING instead.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, so it works from any component with a context even while the
	 * service is not running; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus stores the enum constant's name, which valueOf maps back.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets a caller seed the playlist that a later EXPAND or SAVE will use without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename leads to ERROR_SAVING and an error broadcast. A
	 * successful write sets SAVED and broadcasts the filename, and the return then skips the error
	 * path. An IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves the loader alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					return;

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Copies the status field into the broadcast, so every caller runs setStatus first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The name is given to the worker thread that IntentService uses.
	 */
	public Audio227244_PlaylistManager() {
		super("Audio227244_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both this check and the ones beside it read the stored status. For example, a stored SAVING
	 * makes isSavingOrExpanding true and isLoadingOrExpanding false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isOpening() || loader.isReading())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");
				// If the intent gives no maximum age, it defaults to one day.
				final long maxAgeInMilliSecs = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null &&
					!"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

					// Checked before the result, so a cancel that arrives during the load reports
					// CANCELLED_LOADING and any playlist that was read is dropped.
					if (cancelled ||
						(loader != null &&
						 loader.isCancelled()) ||
						(expander != null &&
						 expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);
	
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND builds on currentPlaylist; with none set, it ends in ERROR_EXPANDING and
				// a broadcast with no filename or id.
				Playlist playlistAbstract = currentPlaylist;
				if (playlistAbstract != null) {
					Playlist playlist = null;

					final String playlistId = playlistAbstract.id;
					// The resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras are needed.
					final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so doSave can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) &&
						intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistAbstract.id);
						return;
					} else if (playlistAbstract != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before the build starts, so CANCEL or onDestroy
							// can reach it during the build.
							expander = new Playlist.PlaylistExpander(playlistAbstract.id, playlistAbstract.title);
							if (expander != null) {
			
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// carry the playlist's attributes over to the expanded playlist
								expander.description = playlistAbstract.description;
								expander.category = playlistAbstract.category;
								expander.author = playlistAbstract.author;
								expander.version = playlistAbstract.version;
								playlist =
									expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Cancellation is checked before success, so a cancel during the build reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one, and the
								// broadcast carries its id.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								sendBroadcast(broadcastIntent);
							}

							// Runs after the expanded broadcast; savePlaylist moves the status on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (doSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps070.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.E.L.I.lab.dev3939.andapps070.Audio227244.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
