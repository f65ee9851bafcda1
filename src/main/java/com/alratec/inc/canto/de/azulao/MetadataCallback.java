package com.alratec.inc.canto.de.azulao;

/** Receives the outcome of an AssetMetadataTask or RemoteMetadataTask on the main thread. */
public interface MetadataCallback {
  void onMetadata(AudioMetadata metadata);

  void onError(String errorMessage);
}
