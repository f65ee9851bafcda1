package com.alratec.inc.canto.de.azulao;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file; execute() takes its http(s) address. */
class RemoteMetadataTask extends AssetMetadataTask {

  RemoteMetadataTask(MetadataCallback callback) {
    super(callback);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, Object source) {
    // source must be a String; the empty map adds no request headers.
    retriever.setDataSource((String) source, new HashMap<String, String>());
  }
}
