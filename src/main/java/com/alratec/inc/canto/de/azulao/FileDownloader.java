/*
 * Downloads one http address per request into a file on the IntentService worker thread, one
 * request at a time. onStartCommand runs on the main thread and records cancels in a concurrent
 * map keyed by address. The copy loop checks that map before each read, so a cancel sent after a
 * request stops it mid-transfer. Every reply is built by reply, which copies all the request's
 * extras, so a listener can match a reply to its request. Anything but a finished download deletes
 * the target file before the last broadcast.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent into a file, one at a time, and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {
  /**
   * Prefix shared by the action, extra and broadcast names; replies are P +
   * "FileDownloader.broadcast." + a result such as PROGRESS or ERROR.
   */
  private static final String P = "com.alratec.inc.canto.de.azulao.";
  private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
  private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";

  /** Per URL, the timestamp of its latest CANCEL: a download requested no later than it stops. */
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** Runs on the main thread, so a CANCEL takes effect while the download runs on the worker. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // A cancel without a timestamp stores 0, which stops only requests whose own timestamp is 0
      // or absent. Entries are never removed, so a later request for the same address with an
      // older or equal timestamp stops before its first read.
      cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
    }
    // The CANCEL intent still reaches the work queue, and onHandleIntent drops it there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Example: a cancel stamped 2000 stops a request stamped 1500 or 2000, but not one stamped 2500.
   */
  private boolean isCancelled(String uri, long time) {
    Long cancelTime = cancels.get(uri);
    return cancelTime != null && cancelTime >= time;
  }

  private Intent reply(Intent request, String result) {
    return new Intent(P + "FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (ACTION_CANCEL.equals(request.getAction())) {
      return;
    }
    String uri = request.getStringExtra(EXTRA_FROM_URI);
    long time = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
    ArrayList<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
    // DOWNLOADING goes out before connecting, so a request that fails to connect still reports
    // DOWNLOADING and then ERROR.
    broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
    Intent result;
    HttpURLConnection connection = null;
    OutputStream out = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestProperty("Accept", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
      int code = connection.getResponseCode();
      // Any status outside 200–299 is an error: 404 / 100 is 4, and 304 / 100 is 3.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      // Keeps only the media type, so "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
      // header becomes the string "null", which matches no refused type unless the list contains
      // it.
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      if (refused != null && refused.contains(type)) {
        throw new IOException("Unacceptable content type " + type);
      }
      // getContentLength gives -1 when the server sends no length, and that -1 is passed on
      // unchanged as the total.
      long total = connection.getContentLength();
      long done = 0;
      long shown = 0;
      InputStream in = connection.getInputStream();
      out = new FileOutputStream(file);
      byte[] buffer = new byte[8192];
      int n;
      // The cancel check comes before the read, so nothing more is read once cancelled. A read of
      // 0 or -1 ends the loop.
      while (!isCancelled(uri, time) && (n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
        done += n;
        long now = SystemClock.elapsedRealtime();
        // The first chunk, then at most twice a second
        if (done == n || now - shown >= 500) {
          shown = now;
          // Example: chunks arriving 0, 200 and 600 ms after the first report produce reports at 0
          // and 600 only.
          broadcastManager.sendBroadcast(reply(request, "PROGRESS")
              .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done).putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
        }
      }
      // A cancel that arrives after the last read still yields CANCELLED, and the file is then
      // deleted.
      result = reply(request, isCancelled(uri, time) ? "CANCELLED" : "DOWNLOADED");
    } catch (IOException e) {
      // The exception's message, such as "HTTP 404 Not Found" or "Unacceptable content type ...",
      // is sent in ERROR_MESSAGE.
      result = reply(request, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage());
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        // nothing more to write
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
    // CANCELLED and ERROR leave no partial file behind.
    if (!result.getAction().endsWith("DOWNLOADED")) {
      file.delete();
    }
    // The final broadcast goes out after the stream is closed, so a DOWNLOADED listener finds a
    // complete file.
    broadcastManager.sendBroadcast(result);
  }
}
