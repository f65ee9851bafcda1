package com.alratec.inc.canto.de.azulao;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public class PodcastPreferences {

  static PlayerType getPlayerType(Context context) {
    // STREAM when unset; a stored name that no PlayerType has makes valueOf throw.
    return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
