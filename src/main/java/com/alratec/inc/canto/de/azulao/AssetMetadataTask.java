/*
 * Reads an asset's tags in read() by pointing a MediaMetadataRetriever at the descriptor's byte
 * range. The result goes to the callback's onMetadata in deliver(), and an error message goes to
 * onError in fail().
 */
package com.alratec.inc.canto.de.azulao;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file; execute() takes its AssetFileDescriptor, which it closes. */
class AssetMetadataTask extends MetadataTask<AudioMetadata> {
  private final MetadataCallback callback;

  AssetMetadataTask(MetadataCallback callback) {
    this.callback = callback;
  }

  void setSource(MediaMetadataRetriever retriever, Object source) throws Exception {
    AssetFileDescriptor afd = (AssetFileDescriptor) source;
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } finally {
      // Closed in finally, so the descriptor is closed even when setDataSource throws.
      afd.close();
    }
  }

  @Override
  AudioMetadata read(Object source) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      setSource(retriever, source);
      return new AudioMetadata(retriever);
    } finally {
      // Frees the retriever on success and on failure; AudioMetadata has already copied the tags.
      retriever.release();
    }
  }

  @Override
  void deliver(AudioMetadata result) {
    callback.onMetadata(result);
  }

  @Override
  void fail(String errorMessage) {
    callback.onError(errorMessage);
  }
}
