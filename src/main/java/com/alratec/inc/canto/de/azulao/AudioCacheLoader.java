package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map with AudioCacheService under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String name = request.getStringExtra("com.alratec.inc.canto.de.azulao.extra.FILENAME");
    String result = "LOADED";
    try {
      // The map is registered only when the whole file reads without error.
      AudioCacheService.putCacheMap(name, AudioCacheMap.load(this, name));
    } catch (FileNotFoundException e) {
      // Kept apart from ERROR, so a receiver can tell "no saved cache yet" from an unreadable
      // file.
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      // RuntimeException covers, for instance, an unknown state name rejected by valueOf.
      result = "ERROR";
    }
    // The action ends in the result. The request's extras are echoed so the receiver can match the
    // reply to its request.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alratec.inc.canto.de.azulao.AudioCacheLoader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
