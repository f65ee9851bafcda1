/*
 * Keeps a map of downloaded audio items for one named cache file at a time and runs the downloads,
 * saves and loads for it by starting helper services with explicit intents. Four inner receivers,
 * registered in onCreate and unregistered in onDestroy, take those helpers' local broadcasts. They
 * update the current AudioCacheMap, and results go back out as local broadcasts under the
 * AudioCache.broadcast actions. Requests come in as start-command actions or as direct calls
 * through the binder returned by onBind. The methods share the current file name and map, guard
 * names that block a second save or load of the same file, a download counter with a queued-key
 * set that holds the foreground notification, and change and save timestamps that decide whether a
 * save is needed. A static registry hands maps between components by cache file name.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Actions accepted by onStartCommand. DELETE and SAVE_CACHE are matched there along with the
     * others, and START and SET_ITEM return at once.
     */
    private static final String ACTION_DELETE = "com.alratec.inc.canto.de.azulao.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.alratec.inc.canto.de.azulao.AudioCache.action.SET_ITEM";
    private static final String ACTION_START = "com.alratec.inc.canto.de.azulao.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.alratec.inc.canto.de.azulao.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.alratec.inc.canto.de.azulao.AudioCache.action.LOAD_CACHE";
    /**
     * Extra keys shared with the helper services and with this service's own outgoing broadcasts,
     * so both ends must use the same strings.
     */
    private static final String EXTRA_KEY = "com.alratec.inc.canto.de.azulao.extra.KEY";
    private static final String EXTRA_FILENAME = "com.alratec.inc.canto.de.azulao.extra.FILENAME";
    private static final String EXTRA_PATH = "com.alratec.inc.canto.de.azulao.extra.PATH";
    private static final String EXTRA_FROM_URI = "com.alratec.inc.canto.de.azulao.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.alratec.inc.canto.de.azulao.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.alratec.inc.canto.de.azulao.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.alratec.inc.canto.de.azulao.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.alratec.inc.canto.de.azulao.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.alratec.inc.canto.de.azulao.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.alratec.inc.canto.de.azulao.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.alratec.inc.canto.de.azulao.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.alratec.inc.canto.de.azulao.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.alratec.inc.canto.de.azulao.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = "com.alratec.inc.canto.de.azulao.extra.STATUS";
    private static final String EXTRA_FILE = "com.alratec.inc.canto.de.azulao.extra.FILE";
    /**
     * These three keys are package-visible, unlike the rest, so other classes in the package can
     * read the timestamp and byte counts from download broadcasts.
     */
    static final String EXTRA_TIMESTAMP = "com.alratec.inc.canto.de.azulao.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.alratec.inc.canto.de.azulao.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.alratec.inc.canto.de.azulao.extra.TOTAL_BYTES";
    /**
     * Sent by mapStatusListener on every item state change, with the state name under EXTRA_STATUS
     * and the item key under EXTRA_FILE.
     */
    private static final String ACTION_STATUS_CHANGE = "com.alratec.inc.canto.de.azulao.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * SharedPreferences file holding the "notfound_" flags written by markNotFound and read by
     * loadIfNotMissing.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Registry of maps by cache file name, held statically so it outlives any one service
     * instance. putCacheMap creates it lazily as a ConcurrentHashMap. startSaving places the map
     * here before starting AudioCacheSaver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional outside listener. mapStatusListener calls it after sending its broadcast, and only
     * when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Name of the cache file whose map is in cacheMap. The empty string means no file has been
     * chosen yet, which setCurrentFile treats as a case of its own.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting for a save to finish. Each saver outcome starts this load and then
     * clears it.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in progress, or empty when none is running. startSaving skips a request for
     * the same name until a saver broadcast for it clears the field.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty when none is running. It gates startLoading and
     * filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String loadingFileName;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads not yet finished. It keeps the service in the foreground while
     * above zero and is clamped back to zero whenever a decrement takes it to zero or below.
     */
    private int activeDownloads;
    /**
     * Wall-clock millisecond stamps. changeTime moves on every status change and every load or
     * merge, and saveTime moves when a save completes. hasChanges compares them to tell whether
     * the map needs saving.
     */
    private long changeTime;
    private long saveTime;
    /**
     * Keys whose download was started or observed here. It is created lazily and set back to null
     * when it empties, so every reader checks for null first.
     */
    private Set<String> queuedFiles;
    /**
     * Receives the map's own delete results and turns them into a DELETED broadcast, or into an
     * error broadcast that names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Initial map built with the instance. onCreate swaps it for a fresh one if it is null or the
     * SHARED instance, so listeners are never attached to the shared map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    private StatusListener mapStatusListener = new StatusListener() {
        // Every state change marks the map as changed by moving changeTime, so a later saveCurrent
        // writes it. Receivers of STATUS_CHANGE are told before the optional direct listener.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver below is registered and before any
        // status change tries to broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils is initialised here because downloadFile and deleteCachedFile call
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW means the download notification makes no sound. The
            // channel id must match the one used in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replacing a null or SHARED map before the status listener is attached keeps this
        // service's callbacks off the shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.SHARED) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each receiver is registered only if its field is null, and its filter carries the
        // DEFAULT category that the helpers' broadcasts are expected to add.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty name means no save is in progress, so the first startSaving call is not
                // blocked.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY on every path. The intent and
     * its action must be non-null, because the action is compared with equals straight away.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Returning START_NOT_STICKY means the system does not recreate the service after
            // it is killed, so this method never sees a redelivered or null intent from a restart.
            return START_NOT_STICKY;
        }
        // The file name falls back to currentFileName when the extra is missing or empty. With
        // ONLY_IF_CHANGED set, the save runs only if hasChanges is true; for example, changeTime
        // 5000 and saveTime 6000 give false, so nothing is saved.
        if (action.equals(ACTION_SAVE_CACHE)) {
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((saveFileName == null || saveFileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                saveFileName = this.currentFileName;
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveFile(saveFileName);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadFileName == null || loadFileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            } else {
                fileName = loadFileName;
            }
            startLoading(fileName);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        } else {
            // DOWNLOAD reads its URL, overwrite flag, autoplay flag and autoplay PendingIntent
            // from the intent and hands them to downloadFile. Its boolean result is dropped here.
            if (action.equals("com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                downloadFile(url, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                return START_NOT_STICKY;
            } else if (!action.equals(ACTION_DELETE)) {
                return START_NOT_STICKY;
            } else {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(url);
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Saves under the current file name only when the map changed since the last completed save.
     * finishDownload, the updater receiver and onDestroy call this.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    private void saveFile(String fileName) {
        startSaving(fileName, this.cacheMap);
    }

    /**
     * Skips an empty name, a null map, or a save of the same name still running. The map is
     * registered under the name before the saver starts. savingFileName is set before startService
     * and stays set until a SAVED, CANCELLED or ERROR broadcast for that name clears it. It holds
     * one name, so the saver receiver matches broadcasts only for the most recent save started.
     */
    private void startSaving(String saveFileName, AudioCacheMap cacheMap) {
        if (saveFileName == null || saveFileName.length() <= 0 || cacheMap == null || saveFileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(saveFileName, cacheMap);
        intent.putExtra(EXTRA_FILENAME, saveFileName);
        this.savingFileName = saveFileName;
        startService(intent);
    }

    /**
     * Same guard pattern as startSaving, using loadingFileName. Starting a load for the pending
     * name clears pendingFileName, so that load is not started a second time.
     */
    final void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty or no map has ever been registered, as well as when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * fileName must be non-null. A file flagged as missing by markNotFound, or the current file,
     * is skipped. Otherwise the loader is started directly with MERGE_AND_DELETE, bypassing
     * startLoading, so loadingFileName neither blocks it nor records it. The loader receiver then
     * merges that file into the current map and deletes it.
     */
    public final void loadIfNotMissing(String fileName) {
        if (fileName.length() > 0) {
            boolean markedMissing = false;
            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (settings != null) {
                    markedMissing = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!markedMissing && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under the new name, an empty map is created, registered and filled
     * by starting a load. Otherwise the registered map is reused with this service's listeners,
     * and when merge is true merge is called on it with the map currently in use. Both branches
     * end with currentFileName set to the new name.
     */
    private void switchCache(String newFileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(newFileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            putCacheMap(newFileName, this.cacheMap);
            startLoading(newFileName);
        } else {
            cacheMap.deleteListener = this.mapDeleteListener;
            cacheMap.statusListener = this.mapStatusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = newFileName;
    }

    /**
     * fileName must be non-null and non-empty. The same name does nothing. With no current name
     * yet, the switch merges, so items tracked before any file was chosen carry over. Otherwise
     * the old map is registered and saved under its own name first, then the switch runs without
     * merging. For example, going from "a" to "b" registers and saves "a", then adopts or loads
     * "b". A null cacheMap also switches without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    putCacheMap(this.currentFileName, this.cacheMap);
                    saveFile(this.currentFileName);
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Both stamps start at 0, so this stays false until a status change. For example, a change at
     * 1200 after a save at 1000 gives true.
     */
    private boolean hasChanges() {
        return this.changeTime > this.saveTime;
    }

    /**
     * The set is created on first use; removeQueued drops it again once empty.
     */
    private void addQueued(String key) {
        if (this.queuedFiles == null) {
            this.queuedFiles = new ArraySet<>();
        }
        this.queuedFiles.add(key);
    }

    /**
     * Null-safe: false when no set exists or the key is null.
     */
    final boolean isQueued(String key) {
        return this.queuedFiles != null && key != null && this.queuedFiles.contains(key);
    }

    private void removeQueued(String key) {
        if (this.queuedFiles != null) {
            this.queuedFiles.remove(key);
            if (this.queuedFiles.isEmpty()) {
                this.queuedFiles = null;
            }
        }
    }

    // Leaves the foreground state once no download is running any more
    private void finishDownload() {
        // Each completed, cancelled or failed queued download comes here. Reaching zero saves the
        // current map if it changed and then leaves the foreground, removing the notification. The
        // clamp keeps an extra call from pushing the count below zero.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Convenience form with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Built once and reused, so each progress update changes the same builder and notification
     * rather than a new one. The notification is ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext()) {
                @Override
                public Notification build() {
                    // This support library cannot set the channel that API 26+ requires.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Notification.Builder.recoverBuilder(mContext, super.build()).setChannelId("audio_cache").build() : super.build();
                }
            }.setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the item is already queued, is already cached, or was queued now. It
     * returns false for a null map, an empty URL, or no network. A repeated call for a queued URL
     * does nothing, which keeps activeDownloads from being counted twice.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        if (this.cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // Unless overwrite is set, a cached item whose file still exists is marked READY,
        // announced as ALREADY_IN_CACHE and autoplayed at once, with no network needed. If the
        // file is gone, the code falls through and downloads it again.
        if (!overwrite && this.cacheMap.isCached(url)) {
            String path = this.cacheMap.getFilePath(url);
            if (new File(path).exists()) {
                this.cacheMap.setState(url, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, path);
                this.broadcastManager.sendBroadcast(intent);
                if (autoPlay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // The parent directory is created and a new target path recorded before the downloader
        // starts, so the path in the intent matches the one in the map.
        this.cacheMap.setState(url, CacheItem.CacheState.QUEUED);
        new File(this.cacheMap.getDirectory()).mkdirs();
        this.cacheMap.setFilePath(url, this.cacheMap.createFilePath(url));
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, url);
        downloadIntent.putExtra(EXTRA_TO_PATH, this.cacheMap.getFilePath(url));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // The download is tagged with the current cache file name. FileDownloaderReceiver compares
        // this tag with currentFileName to decide whether the result belongs to the map in use or
        // must go to AudioCacheUpdater.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        // text/html is passed as an unacceptable MIME type.
        ArrayList<String> blockedMimeTypes = new ArrayList<>();
        blockedMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.alratec.inc.canto.de.azulao.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter goes up before entering the foreground. Each start here must be balanced by
        // one decrement in finishDownload or in the updater receiver, or the service stays in the
        // foreground.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        addQueued(url);
        return true;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a CANCEL request. The request carries the key,
     * a timestamp and the current cache file name, and the counter is released only when a
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = this.cacheMap.getState(key);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.alratec.inc.canto.de.azulao.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable or the item
     * is not cached; otherwise it returns true. An existing file is deleted asynchronously, and
     * only a successful delete clears the cached flag and broadcasts DELETED. A file already
     * missing just updates the map, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !NetworkUtils.isAvailable() || !this.cacheMap.isCached(key)) {
            return false;
        }
        final String path = this.cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            File pathFile = new File(path);
            if (pathFile.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.cacheMap.setCached(key, false);
                            AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleteTask.execute(path);
            } else {
                this.cacheMap.setCached(key, false);
                this.cacheMap.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Neutral results are returned when no map exists, for example after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no helper broadcast reaches a service being torn down.
     * savingFileName is reset before saveCurrent, so the final save is not skipped as a duplicate
     * of a save still marked as running. The listeners are then removed, because the map can stay
     * in the static registry and would otherwise call back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Clients call the public methods directly through the LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file key and no message, used when there is no message to pass
     * on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the "notfound_<name>" flag that loadIfNotMissing checks. apply writes asynchronously,
     * and an empty or null name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Hands a download finished for another cache file over to the updater
    private void startUpdater(String cacheFileName, String key, String path, Intent source) {
        // Runs only when the cache name, key and path are all non-empty. All extras of the
        // downloader broadcast, including any autoplay flag and PendingIntent, are copied first;
        // the cache name, key and path are set after, so they win over copied values.
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        intent.putExtras(source.getExtras());
                    }
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                    intent.putExtra(EXTRA_KEY, key);
                    intent.putExtra(EXTRA_PATH, path);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A null path gives "". A backslash is used only when no forward slash is present; for example
     * "x\\song.mp3" gives "song.mp3".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A forward slash wins if both occur. For example,
        // "a/b/song.mp3" gives "song.mp3", and a path with no separator is returned unchanged.
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        if (separator >= 0) {
            separator++;
            return path.substring(separator);
        }
        return path;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts for the map in use when its cache-name
     * tag equals currentFileName or that map tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // isCurrent is false for downloads started under another cache file; those are passed
            // on to the updater when they finish.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // A download seen starting here is added to the queue even if another instance
                    // started it, so its later end is matched against the queue.
                    AudioCacheService.this.addQueued(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setCached(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasQueued must be read before removeQueued, which would otherwise make
                        // isQueued false and skip finishDownload.
                        boolean wasQueued = isCurrent || AudioCacheService.this.isQueued(key);
                        AudioCacheService.this.removeQueued(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (wasQueued) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // A download tagged with another cache file is handed to the updater even when
                    // the current map tracks the key. Its queue entry is already removed above, so
                    // the updater's SAVED broadcast broadcasts only and does not decrement the
                    // counter a second time.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        AudioCacheService.this.startUpdater(cacheFileName, key, path, intent);
                    }
                }
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Updates the foreground notification, using the same id as startForeground. Byte
                // counts are cast to int, so sizes above Integer.MAX_VALUE wrap. For example,
                // 1048576 of 4194304 bytes shows a quarter-full bar, and a total of 0 gives a bar
                // with no maximum.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    long progressBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0L);
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    String name = path != null ? AudioCacheService.getFileName(path) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                }
                // A download queued here ends here even when the current map no longer tracks it.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.isQueued(key))) {
                    AudioCacheService.this.removeQueued(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(key))) {
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
                // A broadcast error message is forwarded with the key; without one, broadcastError
                // sends the generic form. As with CANCELLED, a queued key is released even when
                // the map in use does not track it.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.isQueued(key))) {
                    AudioCacheService.this.removeQueued(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts for two kinds of load: ordinary loads started by
     * startLoading, and MERGE_AND_DELETE loads started by loadIfNotMissing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the current cache into the loaded one, then drop the loaded file
                        boolean found = false;
                        // The merge runs only for a file other than the current one that has a
                        // registered map. The loaded map takes in the current one, becomes the
                        // current map and is registered under currentFileName. The loaded file is
                        // then deleted from the app's private files, flagged as not found so
                        // loadIfNotMissing skips it, and removed from the registry. For example,
                        // loading "old" while "main" is current leaves one merged map under
                        // "main".
                        if (loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(loadedFileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = AudioCacheService.this.mapDeleteListener;
                                    map.statusListener = AudioCacheService.this.mapStatusListener;
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }
                                File cacheFile = AudioCacheService.this.getFileStreamPath(loadedFileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, loadedFileName);
                                if (loadedFileName != null && loadedFileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(loadedFileName);
                                }
                                found = true;
                            }
                        }
                        // changeTime is moved so the merged map counts as changed and the next
                        // saveCurrent writes it under the current name. If no merge happened,
                        // nothing is broadcast.
                        if (found) {
                            AudioCacheService.this.changeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(loadedFileName);
                            return;
                        }
                    } else if (loadedFileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchCache(loadedFileName, true);
                        if (loadedFileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.changeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadedFileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (cancelledFileName != null && cancelledFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A missing file during a merge load is only flagged, with no broadcast. A missing
                // file for the tracked load ends it with the generic error.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, notFoundFileName);
                } else if (notFoundFileName != null && notFoundFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast; for a plain load only
                // the tracked name ends with an error.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }
                if (errorFileName != null && errorFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFileName; broadcasts for any
     * other name are ignored. Every outcome clears the guard and starts a pending load if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (savedFileName != null && savedFileName.equals(AudioCacheService.this.savingFileName)) {
                    // saveTime is stamped at completion, so hasChanges stays false until the next
                    // status change or load.
                    AudioCacheService.this.saveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.alratec.inc.canto.de.azulao.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, savedFileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (cancelledFileName != null && cancelledFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (errorFileName != null && errorFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads finished under another cache file. Only
     * keys still queued here release the download counter, using the same steps as removeQueued
     * and finishDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // Autoplay is read from the updater's broadcast, which can carry the
                    // downloader's autoplay extras that startUpdater copied in.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(key);
                            if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // A cancelled or failed update sends nothing to clients; it only releases the
                // queue entry and the counter.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.alratec.inc.canto.de.azulao.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedFiles != null) {
                        AudioCacheService.this.queuedFiles.remove(key);
                        if (AudioCacheService.this.queuedFiles.isEmpty()) {
                            AudioCacheService.this.queuedFiles = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
