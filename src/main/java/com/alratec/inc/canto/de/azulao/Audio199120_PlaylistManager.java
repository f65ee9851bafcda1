/*
 * Runs playlist work on a background worker: loading a saved playlist file, expanding the current
 * playlist into tracks from string-array resources, and saving it to a file. Intents are handled
 * one at a time in onHandleIntent. CANCEL is intercepted earlier, in onStartCommand on the main
 * thread, where it flags the shared loader and expander as cancelled. Each step records a
 * PlaylistStatus, both in the field and in SharedPreferences, so other components can poll it
 * through getStatus. Each outcome is then reported as a LocalBroadcastManager broadcast. The
 * static currentPlaylist carries the result of a load or expand into later EXPAND and SAVE
 * requests.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues start intents and hands them to onHandleIntent on one worker
 * thread, so a LOAD, EXPAND and SAVE sent in that order run in that order and never overlap.
 */
public class Audio199120_PlaylistManager extends IntentService
{
    // ===========================================================
    // Fields
    // ===========================================================

    // A PlaylistManager may only have one current playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each load and each save, so it refers to whichever store ran last; the main
     * thread may set its state to CANCELLED while the worker is inside load or save, hence
     * volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Created only by EXPAND and left in place afterwards; onStartCommand and onDestroy cancel it
     * from the main thread while the worker may be running build().
     */
    private volatile Playlist.PlaylistBuilder expander;

    // The current status is also stored in SharedPreferences so that it can
    // be read through getStatus().
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps; nothing in
     * this class sets it back to false, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Every result and error is sent through this in-process broadcaster, so receivers must
     * register with LocalBroadcastManager, not with the global context.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // ===========================================================
    // Constructors
    // ===========================================================

    public Audio199120_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio199120_PlaylistManager.class.getSimpleName());
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Static and shared by every instance, so a playlist set here is what a later EXPAND or
        // SAVE picks up.
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here because onCreate runs before any intent reaches onHandleIntent, which
        // needs it for every broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not cut short; loads and expansions
        // are flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    // Only the state flag is changed; the store itself is expected to check it and
                    // stop.
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Cancel requests are handled here at once instead of waiting in the
	    // intent queue.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may be busy with an earlier intent, so
            // the flags set here are what the running load or expansion checks to stop early.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Ends the service once the queue drains; the flags above have already told the
                // running work to stop.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, so it also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();
            // LOAD reads FILENAME and MAX_AGE_MILLISECS; a missing age falls back to 86400000 ms,
            // one day.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent
                        .getLongExtra(
                                "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null or empty filename fails before any store is created, and the error
                // broadcast then carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns
                // null for anything but FRESH.
                playlist = loadPlaylist(filename, maxAgeMillis);

	            // Cancellation overrides whatever loadPlaylist reported, even if a playlist was
	            // returned, and that playlist is then dropped.
	            if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((this.expander != null) 
                        && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before the broadcast goes out, so a
                        // receiver that reacts by sending EXPAND or SAVE finds it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastIntent
			                    .putExtra("com.alratec.inc.canto.de.azulao"
                                        + ".PlaylistManager.extra"
                                        + ".PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // The STATUS extra tells receivers why nothing was loaded, e.g. STALE when the
                    // file was older than the allowed age, or NOT_FOUND when it did not exist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + 
                            "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                            + ".PlaylistManager.extra.STATUS", status.name());
		            broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                            + ".PlaylistManager.extra.FILENAME", filename);
                    broadcastManager
                            .sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the static current playlist and needs a prior successful load or
                // a setCurrentPlaylist call.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;

                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
    	            return;
                }

                unexpandedPlaylistId = unexpandedPlaylist.id;

                int filesResId = intent.getIntExtra("com.alratec.inc.canto"
                        + ".de.azulao.PlaylistManager.extra"
                        + ".FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.alratec.inc.canto"
                        + ".de.azulao.PlaylistManager.extra"
                        + ".TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.alratec.inc"
                        + ".canto.de.azulao.PlaylistManager.extra"
                        + ".DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.alratec.inc.canto"
                        + ".de.azulao.PlaylistManager.extra"
                        + ".TRACK_TYPES_RES_ID", 0);
                String newFilename = intent
                        .getStringExtra("com.alratec.inc.canto.de.azulao"
                                + ".PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save flag can still be read;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(newFilename)) {
                    saveAfterExpanding = intent
                            .getBooleanExtra("com.alratec.inc.canto"
                                    + ".de.azulao.PlaylistManager.extra"
                                    + ".SAVE_AFTER_EXPANDING", false);
                }

                // Checked once before the resources are read; a cancel that arrives later is
                // caught by the expander check further down.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and name, and the four
                        // string arrays are passed to addTracks together.
                        this.expander = new Playlist.PlaylistBuilder(
                                unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] types = res
                                    .getStringArray(typesResId);

                            // Carry over the remaining properties of the
                            // unexpanded playlist.
                            this.expander.path = unexpandedPlaylist.folder;
                            this.expander.description =
                                    unexpandedPlaylist.description;
                            this.expander.expandMode = unexpandedPlaylist.expandMode;
                            // build() runs on this worker thread and is the step a CANCEL from
                            // onStartCommand interrupts through expander.cancel().
                            playlist = this.expander
                                    .addTracks(files, titles,
                                    descriptions, types)
                                    .build();
                        }
                    }
                }

                // Checked after build() returns, so a cancel during the build reports
                // CANCELLED_EXPANDING even when a playlist came back.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Called before currentPlaylist is replaced, so the argument is still the
                    // unexpanded playlist.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + 
                                "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a following SAVE
                        // writes the expanded tracks.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.alratec"
                                + ".inc.canto.de.azulao.PlaylistManager"
                                + ".extra.PLAYLIST_ID", playlist.id);
                        broadcastManager
                                .sendBroadcast(broadcastIntent);
                    }

                    // Saving happens only after the EXPANDED broadcast, so receivers see the
                    // expansion before SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, newFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, unexpandedPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current at the moment this intent is handled.
                updateStatus(PlaylistStatus.SAVING);
                Playlist unsavedPlaylist = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.alratec.inc.canto.de"
                                + ".azulao.PlaylistManager.extra.FILENAME");
                savePlaylist(unsavedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing, handled in onStartCommand().
            }
        }
    }

    /**
     * Creates a fresh store in the loader field, so cancel and destroy can reach it, and returns a
     * playlist only when the file loads and passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns without changing the status, so for a failure the
            // caller still sees LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // Check age of the loaded playlist.
            long age = (now - loader.timestamp);
            // A max age of zero or less accepts any age; otherwise the age must lie in [0,
            // maxAgeMillis]. Example: a file saved 2 hours ago is 7200000 ms old, within the
            // default 86400000, so it is FRESH. A timestamp in the future gives a negative age and
            // is STALE.
            if ((maxAgeMillis <= 0) || 
                ((age >= 0) && (age <= maxAgeMillis))) {
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } else {
	            updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
	        // A missing file is reported as NOT_FOUND, apart from other read errors, which become
	        // ERROR_LOADING.
	        updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
	        updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new store and reports SAVED or ERROR_SAVING, each followed by
     * a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, meaning nothing current, or a null or empty name fails before anything
        // is written.
        if ((playlist == null) || (filename == null)
                    || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The save store replaces the loader field, so a CANCEL during the save can flag it, but
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }

        // The playlist is ready and the loader is created, so now try to
        // save the playlist.
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + 
                    "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                    + ".PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
	        // fall through
        }

        // Reached only when save threw an IOException; the success path returns above.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written first, so broadcastError, which reads the field, reports the new
     * status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // Update the status and store it in SharedPreferences so that
        // getStatus() can read it.
        this.status = newStatus;
        SharedPreferences settings = 
                getSharedPreferences(getActionPrefix().
                        substring(0, getActionPrefix().length() - 1), 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs on this worker.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last stored status from any context; this works even when the service is not
     * running, and then returns the value from the last run.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the status of Audio199120_PlaylistManager from 
        // SharedPreferences.
        SharedPreferences settings = 
                contextWrapper.getSharedPreferences(getActionPrefix().
                        substring(0, getActionPrefix().length() - 1), 0);
        // Without a stored STATUS key the result is UNKNOWN.
        if ((settings != null) && (settings.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(settings.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the PlaylistManager is currently expanding a Playlist.
     * 
     * @param contextWrapper
     * @return Whether the PlaylistManager is currently expanding a Playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the PlaylistManager is currently loading or expanding a
     * Playlist.
     * 
     * @param contextWrapper
     * @return Whether the PlaylistManager is currently loading or expanding a
     * Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) 
                    || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the PlaylistManager is currently saving or expanding a
     * Playlist.
     * 
     * @param contextWrapper
     * @return Whether the PlaylistManager is currently saving or expanding a
     * Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the max age to 0, which turns off the age check in loadPlaylist, so a playlist file of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio199120_PlaylistManager.class);
        intent
                .putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager"
                        + ".extra.FILENAME", filename);
        intent.putExtra("com.alratec.inc.canto.de.azulao"
                + ".PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Sends the ERROR broadcast; its STATUS extra is the current status field, so callers call
     * updateStatus first. FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                + ".PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
	        broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                + ".PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra("com.alratec.inc.canto.de.azulao"
                + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * All action and broadcast names are built by appending to this prefix, whose trailing dot
     * separates it from the suffix; extra keys use a separate prefix without the Audio199120
     * segment.
     */
    public static String getActionPrefix() {
        return "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.";
    }
}
