package com.alratec.inc.canto.de.azulao;

/** One entry of an AudioCacheMap: a remote audio file, where it is cached and how far it got. */
class CacheItem {
  enum CacheState {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  String key;
  /** Absolute path of the cached file, "" if none. */
  String fileName = "";
  boolean cached;
  CacheState state = CacheState.READY;
  int progress;

  /**
   * A fresh entry: READY, not cached, with no file.
   */
  static CacheItem empty() {
    return new CacheItem();
  }
}
