package com.alratec.inc.canto.de.azulao;

/** The status of a live stream, as its SHOUTCAST status page gives it. */
public class PlaylistItemInfo {
  /**
   * All zeros with an empty title; status 0 makes it read as offline.
   */
  private static final PlaylistItemInfo EMPTY = new PlaylistItemInfo(new int[6], "");

  public final int currentListeners;
  /** 0 when the stream has no source (offline), else online. */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String songTitle;

  /** values: current listeners, status, peak, max, unique listeners, bitrate, in page order. */
  PlaylistItemInfo(int[] values, String songTitle) {
    currentListeners = values[0];
    status = values[1];
    peakListeners = values[2];
    maxListeners = values[3];
    uniqueListeners = values[4];
    bitrate = values[5];
    this.songTitle = songTitle;
  }

  /** The shared "no stream details" instance; callers compare with it by reference. */
  public static PlaylistItemInfo empty() {
    return EMPTY;
  }

  /** The song playing now; never null. */
  public String getSongTitle() {
    return songTitle;
  }
}
