/*
 * Keeps CacheItems keyed by URL in a HashMap guarded by this map's own lock. Getters return a
 * blank item for unknown keys without storing it, and setters create the entry through item().
 * setState tells statusListener after the lock is released. save and load share one binary layout:
 * a count, then for each entry its key, path, cached flag, state name and progress.
 */
package com.alratec.inc.canto.de.azulao;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by remote URL, usable from several threads. Setters create an entry
 * on demand; save and load write and read it as a private file of the app.
 */
class AudioCacheMap {
  static final AudioCacheMap SHARED = new AudioCacheMap(null);

  interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  DeleteListener deleteListener;
  StatusListener statusListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  AudioCacheMap(DeleteListener listener) {
    deleteListener = listener;
  }

  /**
   * The caller must hold the lock; load uses it on a map no other thread can see yet.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      item.key = key;
      items.put(key, item);
    }
    return item;
  }

  synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  synchronized CacheItem getCacheItem(String key) {
    CacheItem item = items.get(key);
    // A fresh blank item, not stored, so for an unknown key isCached gives false, getState READY
    // and getFilePath "".
    return item != null ? item : CacheItem.empty();
  }

  boolean isCached(String key) {
    return getCacheItem(key).cached;
  }

  synchronized void setCached(String key, boolean cached) {
    item(key).cached = cached;
  }

  CacheItem.CacheState getState(String key) {
    return getCacheItem(key).state;
  }

  void setState(String key, CacheItem.CacheState state) {
    synchronized (this) {
      item(key).state = state;
    }
    // The field is read once, so a listener cleared by another thread between the check and the
    // call is not hit.
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  String getFilePath(String key) {
    return getCacheItem(key).fileName;
  }

  synchronized void setFilePath(String key, String path) {
    item(key).fileName = path;
  }

  /** Android points java.io.tmpdir at the app's private cache directory. */
  String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
  }

  /** A new path under getDirectory() that ends in the URL's last segment. */
  String createFilePath(String key) {
    String name = UUID.randomUUID().toString().substring(0, 8) + "_" + key.substring(key.lastIndexOf('/') + 1);
    return new File(getDirectory(), name).getAbsolutePath();
  }

  private synchronized ArrayList<CacheItem> snapshot() {
    return new ArrayList<>(items.values());
  }

  /** Takes the other map's entries this map lacks, and those cached there but not here. */
  void merge(AudioCacheMap other) {
    // The other map's values are copied under its lock, then each put happens under this lock. The
    // two locks are never held together, so two maps merging into each other cannot deadlock.
    for (CacheItem theirs : other.snapshot()) {
      synchronized (this) {
        CacheItem mine = items.get(theirs.key);
        // && binds first: an entry is taken when this map lacks the key, or when it is cached
        // there and not here. The item object is shared, not copied.
        if (mine == null || theirs.cached && !mine.cached) {
          items.put(theirs.key, theirs);
        }
      }
    }
  }

  synchronized void save(Context context, String name) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
    try {
      // load reads the fields in this exact order, so a change here needs the same change there.
      out.writeInt(items.size());
      for (CacheItem item : items.values()) {
        out.writeUTF(item.key);
        out.writeUTF(item.fileName);
        out.writeBoolean(item.cached);
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
      }
    } finally {
      out.close();
    }
  }

  static AudioCacheMap load(Context context, String name) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
    try {
      // A count of 0 or less gives an empty map. A truncated file ends in EOFException, and an
      // unknown state name makes valueOf throw IllegalArgumentException.
      for (int n = in.readInt(); n > 0; n--) {
        CacheItem item = map.item(in.readUTF());
        item.fileName = in.readUTF();
        item.cached = in.readBoolean();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
      }
    } finally {
      in.close();
    }
    return map;
  }
}
