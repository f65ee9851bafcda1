package com.alratec.inc.canto.de.azulao;

/** How the audio service plays; sent by ordinal as extra.PLAYER_TYPE, so STREAM stays first. */
public enum PlayerType {
  /**
   * Receivers decode extra.PLAYER_TYPE by this ordinal; new values go after it.
   */
  STREAM
}
