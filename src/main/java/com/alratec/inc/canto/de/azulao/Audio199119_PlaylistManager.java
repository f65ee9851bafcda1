/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The loaded or expanded playlist is held in
 * a static field, and expand and save both act on it, so a load or a setCurrentPlaylist call must
 * come first. Progress is kept both in the status field and in shared preferences under "STATUS",
 * which the static getStatus helpers read from other components. A cancel intent is handled in
 * onStartCommand on the calling thread, setting flags and cancelling the live store or builder
 * that the worker then checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199119_PlaylistManager extends IntentService {
	//region Static
	private static Playlist currentPlaylist = null;
	/**
	 * Every ACTION_ and BROADCAST_ constant below begins with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.";
	}

	/**
	 * Sets the playlist that expand and save requests act on; the worker thread also overwrites it
	 * after each successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the current status, as tracked by shared prefs.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences have no "STATUS" key, for example before any request
		// has run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one setStatus writes to, or these readers never see
		// a status.
		SharedPreferences prefs = context.getSharedPreferences("com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	/**
	 * These read the persisted status, so they reflect the last setStatus of any service instance,
	 * even after that instance is destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A staleness of 0 makes loadPlaylist accept a file of any age, so a load started from this
	 * intent never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio199119_PlaylistManager.class);
		result.putExtra(EXTRA_PARAM_FILENAME, filename);
		result.putExtra(EXTRA_PARAM_MAX_STALENESS, (long)0);
		return result;
	}
	//endregion

	//region Fields
	private volatile Playlist.PlaylistStore fileHandler;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//endregion

	//region Params
	private static final String ACTION_LOAD = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PARAM_FILENAME = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME";
	/**
	 * The value is in milliseconds; onHandleIntent uses 24 hours when the extra is absent.
	 */
	private static final String EXTRA_PARAM_MAX_STALENESS = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RESID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RESID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RESID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RESID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPAND = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_STATUS = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS";
	//endregion

	//region Constructors
	public Audio199119_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio199119_PlaylistManager.class.getSimpleName());
	}
	//endregion

	//region Overrides
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        // Set here because every broadcast below goes through it, and onCreate runs before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
    public void onDestroy() {
		// A store is marked cancelled only if it is loading or saving while the status is not
		// SAVING, so a save started by savePlaylist is left running.
		if(status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
			fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	 @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
        // waiting behind queued work; super still queues it, and onHandleIntent ignores it.
        if(intent != null) {
			final String action = intent.getAction();

			// cancelRequested is never cleared, so any later load or expand handled by this same
			// instance is treated as cancelled.
			if(ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if(fileHandler != null)
					fileHandler.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if(expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before the extras are checked, so an invalid request briefly
				// reads as LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxStaleMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_STALENESS, 24 * 60 * 60 * 1000); // default to 24 hours
				if(filename != null && !"".equals(filename)) {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
					// returns null in every case but FRESH; if the store fails without an
					// exception, the status stays LOADING.
					final Playlist playlist = this.loadPlaylist(filename, maxStaleMilliSecs);
					// Cancellation is checked only after the load returns; a cancelled builder
					// left over from an earlier expand also counts.
					if(!this.cancelRequested && (this.fileHandler == null || !this.fileHandler.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
								broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell a STALE file from NOT_FOUND or a
							// failed load.
							broadcast.putExtra(EXTRA_PARAM_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcast);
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

				// A local copy, so the whole expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist current = currentPlaylist;
				if(current != null) {
					String playlistId = current.id;

					// All four extras must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RESID, 0);
					int descsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RESID, 0);
					int typesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RESID, 0);

					String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// An empty filename turns saving off, but a null one passes this test, and
					// savePlaylist then ends with ERROR_SAVING and an error broadcast.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPAND, false);

					Playlist playlist = null;
					if(this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources res = this.getResources();
						if(res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel the build
							// while it runs.
							this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if(this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								// The built playlist takes its description, folder and expand mode
								// from the current one.
								this.expander.description = current.description;
								this.expander.path = current.folder;
								this.expander.expandMode = current.expandMode;

								playlist = this.expander.addTracks(files, titles, descs, types).build();
							}
						}
					}

					// a build cancelled while it ran is caught here
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not the
						// one just built.
						AudioService.onPlaylistExpanded(current);
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}

						// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after a
						// save the status no longer reads EXPANDED.
						if(saveAfterExpand)
							this.savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist there is no id, so the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist makes savePlaylist end with ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
				;
		}
	}
	//endregion

	//region Methods
	private Playlist loadPlaylist(String filename, long maxStaleMilliSecs) {
		Playlist result = null;

		// A new store for each load replaces fileHandler, so a cancel reaches this load and not an
		// earlier one.
		this.fileHandler = new Playlist.PlaylistStore();

		if(this.fileHandler != null) {
			try {
				// The time is taken before loading, so time spent reading the file doesn't count
				// toward its age.
				long now = System.currentTimeMillis();
				this.fileHandler.load(this, filename);
				if(!this.fileHandler.isCancelled() && !this.fileHandler.isFailed()) {
					long timeDiff = now - this.fileHandler.timestamp;
					// With the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now is STALE and null is returned; a timestamp in the future
					// (negative timeDiff) is also STALE unless the limit is 0 or less.
					if(maxStaleMilliSecs <= 0 || (timeDiff >= 0 && timeDiff <= maxStaleMilliSecs)) {
						result = this.fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fex) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException eex) {
				eex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the error tail below.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Because the status is already SAVING, onDestroy won't cancel this store.
			this.fileHandler = new Playlist.PlaylistStore(playlist);
			if(this.fileHandler == null)
				return;
			try {
				this.fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error tail, which is reached only on invalid input or
				// an IOException.
				return;
			} catch(IOException eex) {
				eex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it.
		this.status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences("com.alratec.inc.canto.de.azulao.Audio199119.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows this call is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error via an intent
	 * @param filename The filename of the playlist that was being handled
	 * @param playlistId The id of the playlist that was being handled
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before the call, such as CANCELLED_EXPANDING or
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	//endregion
}
