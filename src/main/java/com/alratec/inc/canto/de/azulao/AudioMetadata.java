/*
 * Copies four tags out of a MediaMetadataRetriever when it is built, turning each missing tag into
 * "". The getters return the public fields as they stand.
 */
package com.alratec.inc.canto.de.azulao;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a missing tag is "". */
public class AudioMetadata {
  public String title;
  public String artist;
  public String album;
  public String year;
  /** No retriever key gives a description, so it stays "". */
  public String description = "";

  /**
   * The retriever must already have a data source; the caller keeps it and releases it.
   */
  AudioMetadata(MediaMetadataRetriever retriever) {
    title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    // extractMetadata gives null for a tag the file lacks.
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }

  public String getDescription() {
    return description;
  }
}
