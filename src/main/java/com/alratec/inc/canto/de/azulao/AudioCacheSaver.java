package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the cache file of that name and
 * reports SAVED, or ERROR (no such map, or the write failed).
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String name = request.getStringExtra("com.alratec.inc.canto.de.azulao.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(name);
    // Starts as ERROR, so an unregistered name is reported as ERROR without writing anything.
    String result = "ERROR";
    try {
      if (map != null) {
        // Replaces the whole file with this map's current entries.
        map.save(this, name);
        result = "SAVED";
      }
    } catch (IOException e) {
      // reported as ERROR
    }
    // The action ends in the result. The request's extras are echoed so the receiver can match the
    // reply to its request.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alratec.inc.canto.de.azulao.AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
