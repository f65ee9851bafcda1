/*
 * Drives AudioCacheService through its start intents against a local HTTP server, covering
 * downloads, rejected and failed responses, cancellation, deletion, and saving and loading the
 * cache map. The service is called directly with onStartCommand, and any service it starts in turn
 * is pulled from the shadow application and run by runNext. Every local broadcast of interest is
 * recorded in sent. Because downloads finish on other threads and post back, await polls a
 * condition while idling the main looper. The release latch holds the slow response in the middle
 * of its body until a test or tearDown lets it go.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Package prefix shared by every action, extra and broadcast name built below.
   */
  private static final String P = "com.alratec.inc.canto.de.azulao.";
  private static final String URI = P + "extra.FROM_URI";
  /**
   * Filled with the byte 7 in setUp and served as every response body, so file contents and byte
   * totals can be checked against it.
   */
  private static final byte[] AUDIO = new byte[20000];
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Counted down once, by a test or by tearDown, to let the slow handler finish its body; the
   * countdown in tearDown keeps a held server thread from waiting the full ten seconds.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private final List<Intent> sent = new ArrayList<>();
  /**
   * The JVM temp dir from before the test, put back in tearDown because setUp points it at the
   * app's cache dir.
   */
  private final String tmp = System.getProperty("java.io.tmpdir");
  private final BroadcastReceiver collector = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      sent.add(intent);
    }
  };
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService acs;

  @Before
  public void setUp() throws IOException {
    Arrays.fill(AUDIO, (byte) 7);
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath()); // as Android sets it
    // Port 0 lets the system choose a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.ogg", ex -> serve(ex, "audio/ogg", false));
    server.createContext("/slow.ogg", ex -> serve(ex, "audio/ogg", true));
    // /page returns the same bytes labelled as HTML, which the service has to reject; unregistered
    // paths such as /missing get the server's 404.
    server.createContext("/page", ex -> serve(ex, "text/html; charset=utf-8", false));
    server.start();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    acs = controller.get();
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String a : "STATUS_CHANGE DOWNLOADED DELETED ERROR SAVED".split(" ")) {
      filter.addAction(P + "AudioCache.broadcast." + a);
    }
    // An intent matches a filter only if the filter holds each of its categories, so this lets
    // broadcasts that carry DEFAULT through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
  }

  @After
  public void tearDown() {
    controller.destroy(); // LocalBroadcastManager outlives the test
    LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
    release.countDown();
    server.stop(0);
    System.setProperty("java.io.tmpdir", tmp);
  }

  private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // The full length of 20000 is declared before any byte is sent; the PROGRESS total is checked
    // against this same figure.
    ex.sendResponseHeaders(200, AUDIO.length);
    OutputStream out = ex.getResponseBody();
    // The first 1000 bytes are flushed before any wait, so a slow download has already reported
    // 1000 bytes when it stalls.
    out.write(AUDIO, 0, 1000);
    out.flush();
    try {
      if (slow) {
        // Holds the rest of the body until release is counted down or ten seconds pass.
        release.await(10, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    out.write(AUDIO, 1000, AUDIO.length - 1000);
    out.close();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void send(String action, String extra, String value) {
    // Start id 1 is passed each time, since the service is called directly rather than through
    // startService.
    acs.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
  }

  /** Runs the next service started, as the system would, after checking it is of the class given. */
  private <T extends Service> ServiceController<T> runNext(Class<T> type) {
    // Pops the oldest started-service intent, so calls have to come in the order the services were
    // started.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // create followed by startCommand follows the lifecycle the system gives a newly started
    // service.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /**
   * The first recorded broadcast whose action ends with the given suffix, or null when none does.
   */
  private Intent find(String action) {
    for (Intent intent : sent) {
      if (intent.getAction().endsWith(action)) {
        return intent;
      }
    }
    return null;
  }

  /**
   * The STATUS extra of each STATUS_CHANGE broadcast, in the order received, giving the sequence
   * of states a download went through.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : sent) {
      if (intent.getAction().endsWith("STATUS_CHANGE")) {
        states.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    return states;
  }

  private void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so work
    // posted from background threads runs; the final assert fails the test on timeout.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private File download(String path, String result) throws InterruptedException {
    send("DOWNLOAD", URI, url(path));
    runNext(FileDownloader.class);
    await(() -> find(result) != null);
    // The cache's path for the URL, which is returned whether or not a file was written there.
    return new File(acs.getFilePath(url(path)));
  }

  @Test
  public void downloadCachesFileAndLeavesForeground() throws Exception {
    File file = download("/song.ogg", "DOWNLOADED");
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertEquals(file.getPath(), find("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertTrue(acs.isCached(url("/song.ogg")));
    // These three are the whole sequence; any other STATUS_CHANGE would break the list equality.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
    assertEquals(AUDIO.length, find("PROGRESS").getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
    // Once the download is done, the service has to have left the foreground.
    assertTrue(shadowOf(acs).isForegroundStopped());
  }

  @Test
  public void autoplayIntentIsSentOnceCachedAndWhenAlreadyCached() throws Exception {
    // The autoplay PendingIntent targets AudioService with the action PLAY, so firing it shows up
    // as a started service.
    PendingIntent play = PendingIntent.getService(app, 0, new Intent("PLAY").setClassName(app, P + "AudioService"), 0);
    Intent downloadAndPlay = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(URI, url("/song.ogg"))
        .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
    acs.onStartCommand(downloadAndPlay, 0, 1);
    runNext(FileDownloader.class);
    await(() -> find("DOWNLOADED") != null);
    assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
    // A second DOWNLOAD for the now cached file fires the autoplay intent at once, and the null
    // that follows shows no downloader was started for it.
    acs.onStartCommand(downloadAndPlay, 0, 2);
    assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
    assertNull(shadowOf(app).getNextStartedService()); // served from the cache
  }

  @Test
  public void htmlResponseEndsInErrorWithoutFile() throws Exception {
    File file = download("/page", "ERROR");
    assertFalse(file.exists());
    // The entry stays in the map in the ERROR state instead of being removed.
    assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(url("/page")).state);
  }

  @Test
  public void deleteRemovesFileAndClearsEntry() throws Exception {
    File file = File.createTempFile("song", ".ogg");
    // A real file on disk is tied to the plain key k, and pinned, so that deletion can be seen on
    // disk and is shown to happen for a pinned entry.
    acs.cacheMap.setFilePath("k", file.getPath());
    acs.setPinned("k", true);
    send("DELETE", URI, "k");
    await(() -> find("DELETED") != null);
    assertFalse(file.exists());
    assertFalse(acs.isCached("k"));
  }

  @Test
  public void saveThenLoadGivesSameMap() throws Exception {
    acs.cacheMap.setFilePath("k", "/x/song.ogg");
    acs.setPinned("k", true);
    acs.setState("k", CacheItem.CacheState.DOWNLOADED);
    acs.setProgress("k", 42);
    send("SAVE_CACHE", P + "extra.FILENAME", "c.cache");
    runNext(AudioCacheSaver.class);
    await(() -> find("SAVED") != null);
    // Clearing the static map for this file name makes the await below wait for the load to
    // rebuild it from disk.
    AudioCacheService.putCacheMap("c.cache", null);
    send("LOAD_CACHE", P + "extra.FILENAME", "c.cache");
    runNext(AudioCacheLoader.class);
    await(() -> AudioCacheService.getCacheMap("c.cache") != null);
    CacheItem item = AudioCacheService.getCacheMap("c.cache").getCacheItem("k");
    // All five fields are joined into one string, so a single assert shows every field that failed
    // the round trip.
    assertEquals("k /x/song.ogg true DOWNLOADED 42", item.key + " " + item.fileName + " " + item.cached + " " + item.state + " " + item.progress);
  }

  @Test
  public void failedDownloadAndNoNetworkLeaveForeground() throws Exception {
    File file = download("/missing", "ERROR");
    assertFalse(file.exists());
    assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(url("/missing")).state);
    // With no active network, a DOWNLOAD must start no downloader and must still leave the
    // foreground.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    send("DOWNLOAD", URI, url("/song.ogg"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(acs).isForegroundStopped());
  }

  @Test
  public void failureAfterTheCacheFileChangedEndsTheDownload() throws Exception {
    send("DOWNLOAD", URI, url("/missing"));
    // This runs after the DOWNLOAD is queued but before FileDownloader runs, so the failure
    // arrives after the current map has changed.
    acs.setCurrentFile("other.cache"); // a map that does not track the download
    runNext(FileDownloader.class);
    await(() -> shadowOf(acs).isForegroundStopped());
    assertFalse(acs.isQueued(url("/missing"))); // so it can be asked for again
  }

  @Test
  public void cancelStopsDownloadAndDropsPartialFile() throws Exception {
    send("DOWNLOAD", URI, url("/slow.ogg"));
    // The controller is kept so the cancel intent can reach this same downloader instance.
    ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
    // PROGRESS arrives after the first 1000 bytes, while the server is holding back the rest.
    await(() -> find("PROGRESS") != null);
    File file = new File(acs.getFilePath(url("/slow.ogg")));
    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
    // At this point the notification names the partial file and shows 1000 bytes of progress.
    assertEquals(file.getName(), shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    acs.cancelDownload(url("/slow.ogg"));
    // cancelDownload queues a start intent, which is handed to the running downloader as its
    // second command.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    // The server is released only after the cancel, so the transfer is still open when the cancel
    // arrives.
    release.countDown();
    await(() -> states().contains("CANCELLED"));
    // The partial file is removed, and the service leaves the foreground.
    assertFalse(file.exists());
    assertTrue(shadowOf(acs).isForegroundStopped());
  }
}
