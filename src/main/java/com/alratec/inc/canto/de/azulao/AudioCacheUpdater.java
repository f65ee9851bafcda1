package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * through its registered map or the file itself, saves it and reports SAVED or ERROR, echoing the
 * request's extras (AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
  private static final String P = "com.alratec.inc.canto.de.azulao.";

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String name = request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra(P + "extra.KEY");
    String result = "SAVED";
    try {
      // A registered map is updated in place, so its in-memory state matches the file. Otherwise
      // the file is read, and if there is none, an empty map is used.
      AudioCacheMap map = AudioCacheService.getCacheMap(name);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, name);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      // Path and cached are set before setState, because setState notifies the status listener and
      // it should already see both.
      map.setFilePath(key, request.getStringExtra(P + "extra.PATH"));
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      // Saved in every case, so the file holds the download even when the map was only loaded
      // here.
      map.save(this, name);
    } catch (IOException | RuntimeException e) {
      // Any failure, including a missing KEY or name, is reported as ERROR.
      result = "ERROR";
    }
    // Echoes the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them, so the receiver can
    // act on the finished download.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
