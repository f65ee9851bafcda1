/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build an intent, such as the one from
 * createLoadIntent, and start the service. onHandleIntent then dispatches on the action: it loads
 * from a file through Playlist.PlaylistStore, rebuilds the current playlist's items from
 * string-array resources through Playlist.PlaylistBuilder, or saves the playlist back. The
 * resulting playlist is kept in a static field shared with other classes. Every status change is
 * written to shared preferences so the static getStatus helpers can read it without a service
 * instance. A cancel intent takes effect at once in onStartCommand on the main thread, by marking
 * the active store and builder cancelled.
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

/**
 * Asynchronous playlist manager.
 * This is designed to be called as IntentService e.g.
 * Intent loadIntent = createLoadIntent(this, id);
 * this.startService(loadIntent);
 *
 */
public class Audio199122_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX = "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Broadcasts are sent through LocalBroadcastManager, so they reach only receivers registered
	 * with it in this app's process.
	 */
	private static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Preferences holding the persisted status
	private static final String PREFS_NAME = "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager";

	// Extras
	private static final String EXTRA_FILENAME = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.PLAYLIST_ID";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000;

	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	// Current
	private static Playlist currentPlaylist;
	/**
	 * The store for the current load or save and the builder for the current expand are volatile
	 * because onStartCommand and onDestroy read them on the main thread while onHandleIntent
	 * replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set in onCreate; every broadcast in this class goes through this instance.
	 */
	private LocalBroadcastManager localBroadcastManager;


	public Audio199122_PlaylistManager() {
		// The simple class name is passed to IntentService as the name of its worker thread.
		super(Audio199122_PlaylistManager.class.getSimpleName());
	}

	/**
	 * currentPlaylist is static, so a playlist set by a load or expand outlives this service
	 * instance, and ACTION_EXPAND and ACTION_SAVE later read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio199122_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted. Without this extra, the default of 86,400,000 ms (one day) would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loading or expanding
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a long load or expand is still running on the worker thread.
		String action = (intent == null) ? null : intent.getAction();

		if (intent != null && ACTION_CANCEL.equals(action)) {
        	cancelled = true;
			// Stop loading or expanding
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super and queued, but onHandleIntent matches no
			// branch for it and does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// A missing or empty filename fails at once with ERROR_LOADING, and the error
			// broadcast omits the filename extra when it is null.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than sending a not-loaded broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {

				// A null playlist means the file was missing, stale or unreadable, or the store
				// reported failure. The status sent (NOT_FOUND, STALE, ERROR_LOADING, or still
				// LOADING after a reported failure) lets receivers tell these cases apart.
				Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Status
				responseIntent.putExtra(EXTRA_STATUS, status.name());

				if (filename != null) {
					responseIntent.putExtra(EXTRA_FILENAME, filename);
				}

				localBroadcastManager.sendBroadcast(responseIntent);
			}
			else {
				// Playlist loaded
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_BROADCAST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current playlist before the broadcast
					// is sent, so receivers can read it through getCurrentPlaylist.
					Audio199122_PlaylistManager.setCurrentPlaylist(playlist);

					// Filename
					responseIntent.putExtra(EXTRA_FILENAME, filename);

					// Playlist ID
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(responseIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// The static field is copied to a local so the rest of the expand works on one
			// playlist even if setCurrentPlaylist is called meanwhile.
			Playlist current = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (current != null) {
				// Current Playlist ID
				String id = current.id;
				// Each extra names a string-array resource, and the four arrays are passed in this
				// order to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int textsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the flag and a filename that is not empty. A null
				// filename passes this test because "".equals(null) is false, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (current != null) { // Expand items
					Resources resources = getResources();
					if (resources != null) { // shouldn't happen

						// Create a PlaylistBuilder
						expander = new Playlist.PlaylistBuilder(current.id, current.name);

						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] texts = resources.getStringArray(textsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = current.description;
							expander.path = current.folder;
							expander.expandMode = current.expandMode;
							// The builder keeps the current playlist's id and name and copies
							// its description, folder and expand mode, so only the items
							// change.
							expandedPlaylist = expander.addTracks(files, titles, texts, trackTypes).build();
						}
					}
				}

				// The builder's cancel flag, set from onStartCommand or onDestroy, takes
				// precedence over a built result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before the expanded playlist
					// replaces the current one.
					AudioService.onPlaylistExpanded(current);
					{
						// Playlist expanded
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_BROADCAST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio199122_PlaylistManager.setCurrentPlaylist(expandedPlaylist); // Set static playlist

							// Playlist ID
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast
							localBroadcastManager.sendBroadcast(responseIntent);
						}
					}

					// The save runs after the expanded broadcast, so receivers get
					// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error for the same
					// request.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else {
				// Expanding needs a playlist set by an earlier load or expand; with none, the
				// error broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Unsaved playlist
			Playlist unsavedPlaylist = Audio199122_PlaylistManager.getCurrentPlaylist();
			// Save to filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist handles a null current playlist or filename by persisting ERROR_SAVING
			// and broadcasting an error.
			savePlaylist(unsavedPlaylist, filename);
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		// The new store replaces any earlier one, so cancel and onDestroy act on this load.
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// now is read before load, so the time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() ||
						loader.isFailed()) { // not completed?
					// Cancelled or failed
				}
				else {
					long age = now - loader.timestamp;

					// Example: with maxAge 86,400,000 and a store timestamp 90,000,000 ms before
					// now, age exceeds maxAge and the result is STALE with null. A timestamp later
					// than now gives a negative age and is also STALE. A maxAge of 0 or less skips
					// both tests.
					if ((maxAgeMillisecs > 0) &&
							((age < 0) || (age > maxAgeMillisecs))) { // Give up if saved playlist too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						// Loaded and fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
						// Also broadcast later
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				// No saved playlist
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean success = false;

		// Null or empty input skips the save and leaves success false, so the method ends with
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			// The wrapping store replaces loader, so a cancel arriving during the save targets
			// this store; onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent responseIntent = new Intent();
			responseIntent.setAction(ACTION_BROADCAST_SAVED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (filename != null) {
				responseIntent.putExtra(EXTRA_FILENAME, filename);
			}
			localBroadcastManager.sendBroadcast(responseIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field keeps the in-memory value used by broadcasts, and the preference copy under key
	 * STATUS lets getStatus read it through any ContextWrapper. commit writes synchronously, so a
	 * read right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist status
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it maps the stored enum name,
	 * written by setStatus, back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every error broadcast carries the current status name, which lets receivers tell cancelled
	 * loads, expands and saves from failed ones. The filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(responseIntent);
	}


}
