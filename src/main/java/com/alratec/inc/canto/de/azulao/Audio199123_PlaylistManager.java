/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Load and save go through a Playlist.PlaylistStore, while expand goes through a
 * Playlist.PlaylistBuilder fed from string-array resources. The loaded or expanded playlist is
 * kept in a static field that expand and save act on, so a load or setCurrentPlaylist must come
 * first. Progress is also written to a SharedPreferences status entry, which the static query
 * methods read from any Context. A cancel intent is also seen on the main thread in
 * onStartCommand, so it can reach work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199123_PlaylistManager extends IntentService {

    // ACTION
    private static final String PREFIX =
            "com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager";
    /**
     * Matched with equals in onHandleIntent and onStartCommand; the outgoing broadcasts use PREFIX
     * plus ".broadcast." names instead.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // EXTRA (extras use a prefix without "Audio199123")
    private static final String EXTRA_PREFIX =
            "com.alratec.inc.canto.de.azulao.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * Read only by load. A value of 0 or less turns the age check in loadPlaylist off; an intent
     * without this extra falls back to 86400000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays read by expand; each defaults to 0 when absent, and
     * getStringArray throws Resources.NotFoundException for an ID that names no array.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Combined with the filename in onHandleIntent: an empty filename turns saving off, but a null
     * filename leaves it on, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // STATUS
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance; an IntentService stops once its
     * queue is empty, and a later intent may run on a new instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared on this instance, so each later load and expand
     * handled by it ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested = false;

    private LocalBroadcastManager localBroadcastManager;

    public Audio199123_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio199123_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store still loading or saving is marked CANCELLED, except while status is SAVING, in
        // which case a save that is running at destroy time is left alone.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent only reaches an intent after earlier ones finish, so cancellation must be
        // flagged here on the main thread. The intent still goes to super, so it is also queued
        // and later lands in the empty CANCEL branch.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any check, so getStatus reports LOADING even for a request that
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           86400000L);
                // With a null filename, the ERROR broadcast carries only the status extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent broadcastIntent;
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is tested after the load returns, so a cancelled load reports
                // CANCELLED_LOADING through an ERROR broadcast, not through PLAYLIST_NOT_LOADED.
                if (cancelRequested || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                else {
                    // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. A
                    // store that reported failure leaves the status at LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                                             status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                                             filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken from the shared field, not from the intent; with no current playlist the
                // request ends as ERROR_EXPANDING with neither the filename nor the id extra.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building, so a cancel reaching onStartCommand
                        // or onDestroy during the build can call cancel on it.
                        builder = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                               oldPlaylist.name);
                        if (builder != null) {
                            // Passed to addTracks in the order files, titles, descriptions, track
                            // types.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The builder keeps the current playlist's description, folder and
                            // expand mode and takes its tracks from the resource arrays.
                            builder.description = oldPlaylist.description;
                            builder.path = oldPlaylist.folder;
                            builder.expandMode = oldPlaylist.expandMode;
                            playlist = builder.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled during build is reported as CANCELLED_EXPANDING, even when
                // build still returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, and the shared
                    // field still holds it at this point.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    Intent broadcastIntent;
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs inside the same intent, so the status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, whatever produced it; if it is null the
                // request ends as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }//end onHandleIntent

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so a cancel or onDestroy on the main thread can mark this store while
        // it loads.
        store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (store != null) {
            try {
                // Read before the load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Returns without changing status; onHandleIntent tests for cancellation itself
                // afterwards.
                if (store.isCancelled() || store.isFailed()) {
                    return null;
                }
                // The age check is skipped when maxAgeMillisecs is 0 or less. A negative age means
                // timestamp is in the future, and that is also treated as stale. For example,
                // with the default of 86400000 (one day), a store modified 90000000 ms ago gives
                // STALE and null.
                if (
                        maxAgeMillisecs > 0 && (
                                (now - store.timestamp) < 0
                                        || (now - store.timestamp)
                                        > maxAgeMillisecs
                        )
                        ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, and AudioService is told before
                // onHandleIntent broadcasts.
                playlist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass. A missing file sets NOT_FOUND and prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each failed precondition gives ERROR_SAVING and an ERROR broadcast, and no store is
        // made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field; onDestroy leaves it alone while status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preference. commit writes synchronously on the worker thread,
     * so a getStatus call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref =
                getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(
                        PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                c.getSharedPreferences(PREFIX,
                                       Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks a single status snapshot, so a status written between the two comparisons cannot make
     * them disagree.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the age check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio199123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    }

    /**
     * The status extra is read from the field at send time, so callers set the status first. The
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PREFIX + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                                 status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,
                                     filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers append names such as "broadcast.PLAYLIST_LOADED" or "broadcast.ERROR" to this to
     * match the actions sent here.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }
}//end class
