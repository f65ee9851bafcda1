package com.alratec.inc.canto.de.azulao;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, "/7.html" on the stream's server. Its body holds
 * seven comma-separated values: current listeners, status, peak, max, unique listeners, bitrate
 * and the song title (which may itself hold commas). execute() takes the stream's address.
 */
class StreamMetadataTask extends MetadataTask<PlaylistItemInfo> {

  interface Callback {
    void onInfo(String integrationType, PlaylistItemInfo info);

    void onError(String errorMessage);
  }

  private final Callback callback;

  StreamMetadataTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  PlaylistItemInfo read(Object source) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(new URL((String) source), "/7.html").openConnection();
    // The server answers with the stream itself unless the client looks like a browser.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      InputStream in = connection.getInputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
      in.close();
    } finally {
      connection.disconnect();
    }
    // fromHtml strips the page's tags and decodes entities, leaving the bare comma list.
    String text = Html.fromHtml(body.toString("UTF-8")).toString().trim();
    // A limit of 7 keeps commas inside the title: "3,1,9,100,7,128,Band, Song" gives the title
    // "Band, Song".
    String[] parts = text.split(",", 7);
    if (parts.length < 7) {
      throw new IOException("Not a status page: " + text);
    }
    int[] values = new int[6];
    for (int i = 0; i < 6; i++) {
      // A value that is not a number throws NumberFormatException.
      values[i] = Integer.parseInt(parts[i].trim());
    }
    return new PlaylistItemInfo(values, parts[6].trim());
  }

  @Override
  void deliver(PlaylistItemInfo result) {
    callback.onInfo("shoutcast", result);
  }

  @Override
  void fail(String errorMessage) {
    callback.onError(errorMessage);
  }
}
