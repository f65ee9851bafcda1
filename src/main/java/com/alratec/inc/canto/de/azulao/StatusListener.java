package com.alratec.inc.canto.de.azulao;

/** Told of every state change of an entry of an AudioCacheMap. */
interface StatusListener {
  /**
   * Called once per change with the entry's key and its new state.
   */
  void onStatusChanged(String key, CacheItem.CacheState state);
}
