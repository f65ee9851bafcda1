/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is saved in shared preferences for
 * the static helpers to read back. A load reads a stored playlist and rejects it if it is older
 * than a maximum age, an expand rebuilds the current playlist from four string-array resources,
 * and a save writes the current playlist to a file. Loaded or expanded playlists become the static
 * current playlist, which later expand and save requests start from. Cancel requests arrive on the
 * main thread and set volatile flags that the worker checks after its long steps.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199121_PlaylistManager extends IntentService {

	/**
	 * With its trailing dot dropped, this string names the shared preferences file that setStatus
	 * writes and getStatus reads.
	 */
	public static String getActionPrefix() {
		return "com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.action.CANCEL";

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read on the worker thread; it is never reset,
	 * so any later load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store and builder of the job in progress, so that cancel and onDestroy, which run
	 * on the main thread, can reach them.
	 */
	private volatile Playlist.PlaylistStore		store;
	private volatile Playlist.PlaylistBuilder	builder;
	/**
	 * Static, so it outlives a single service instance; load and expand set it, and save and
	 * expand read it.
	 */
	private static Playlist 		currentPlaylist;

	public Audio199121_PlaylistManager() {
		super("Audio199121_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone. Otherwise a loading or saving store
		// is marked cancelled, and a pending or running builder is cancelled, before the service
		// goes away.
		if (this.status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isLoading() || store.isSaving()) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent runs queued intents one at a time, so a cancel handled only there would
		// wait behind the job it should stop; it is acted on here, on the main thread, instead.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME");
				// Without the extra the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) { // error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after loading, since a cancel may have arrived while
				// loadPlaylist ran; any of the three flags wins over a loaded playlist.
				if (cancelled || (store != null && store.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist itself stays in the static field, and the broadcast
							// carries only its id and file name.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
									"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or for
						// LOADING when the store failed without throwing; the STATUS extra tells
						// listeners which.
						Intent broadcast = new Intent();
						broadcast.setAction("com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra(
								"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The expansion starts from the current playlist; with none there is nothing to
				// expand, and the error goes out without an id.
				final Playlist originalPlaylist = currentPlaylist;
				String originalId = "";
				if (originalPlaylist != null) {
					originalId = originalPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each extra is a string-array resource id that defaults to 0, and the four arrays
				// are handed to addTracks together.
				int filesResId = intent.getIntExtra(
						"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesResId = intent.getIntExtra(
						"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID",
						0);
				int descriptionsResId = intent.getIntExtra(
						"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String fileName = intent
						.getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME");
				// Saving needs the extra set to true and a file name other than the empty string;
				// a missing name still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(
								"com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				Playlist expandedPlaylist = null;
				// Only a cancel that arrived before this point is caught here; one that arrives
				// while tracks are built is seen through builder.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					expandedPlaylist = null;
					return;
				} else if (originalPlaylist == null) {
					expandedPlaylist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						expandedPlaylist = null;
					} else if ((builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name)) == null) {
						expandedPlaylist = null;
					} else {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The description, folder and expand mode are carried over from the original
						// playlist.
						builder.description = originalPlaylist.description;
						builder.path = originalPlaylist.folder;
						builder.expandMode = originalPlaylist.expandMode;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the original playlist before the static current
					// playlist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// If the save fails, a separate ERROR broadcast with ERROR_SAVING follows
						// the PLAYLIST_EXPANDED one, which has already gone out.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist is current when this request is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the read, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled() && !store.isFailed()) {
					long diff = now - store.timestamp;
					// Example: with the one-day limit of 86,400,000 ms and a store written two
					// days earlier, diff is 172,800,000, so the status is STALE and no playlist is
					// returned. A timestamp ahead of the clock gives a diff below 0, which is also
					// STALE, and a limit of 0 or less skips the check.
					if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for a fresh playlist, and this runs on the
						// worker thread.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null unless the store was read, was neither cancelled nor failed, and was within the age
		// limit.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) { // error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new store replaces the field, so cancel and onDestroy act on this save.
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
								fileName);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error steps below, which only an IOException from save
				// reaches.
				return;
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first for broadcasts sent from this thread. The name is then written
		// with commit, which finishes before returning, so getStatus elsewhere sees it at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works without a running service instance; with no stored
	 * value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes the load accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio199121_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * STATUS always comes from the status field, so setStatus must run before this; the file name
	 * and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.alratec.inc.canto.de.azulao.Audio199121.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (id != null) {
			broadcast.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
