package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
  private final List<Object> results = new ArrayList<>();
  /**
   * Counted down when the server receives a request, so the cancel test knows the task is blocked
   * on the network.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Releases a held response; counted down in stop as well, so the handler thread cannot stay
   * waiting after a test ends.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;

  @After
  public void stop() {
    release.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  /** Serves body as /7.html on 127.0.0.1 and returns a stream address on that server. */
  private String serve(final String body, final boolean hold) throws Exception {
    // Port 0 lets the system choose a free port, which the returned address then carries.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      requested.countDown();
      try {
        if (hold) {
          // Waits at most 10 s even if the latch is never released.
          release.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException ignored) {
      }
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // The handler answers only /7.html, so the task has to reach that page on the same host and
    // port as the stream address.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  private StreamMetadataTask streamTask() {
    return new StreamMetadataTask(new StreamMetadataTask.Callback() {
      @Override
      public void onInfo(String integrationType, PlaylistItemInfo info) {
        results.add(info);
      }

      @Override
      public void onError(String errorMessage) {
        results.add("error");
      }
    });
  }

  private MetadataCallback tagCallback() {
    return new MetadataCallback() {
      @Override
      public void onMetadata(AudioMetadata metadata) {
        results.add(metadata);
      }

      @Override
      public void onError(String errorMessage) {
        results.add("error");
      }
    };
  }

  private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
    // The status becomes FINISHED only after the task's main-thread completion runs, so the main
    // looper is idled on each pass. The loop polls 1000 times at 10 ms, giving about 10 s before
    // the assertion fails.
    for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
  }

  private Object run(MetadataTask<?> task, Object source) throws Exception {
    results.clear();
    task.execute(source);
    finish(task);
    // Exactly one callback must fire per run, whether a result or an error.
    assertEquals(1, results.size());
    return results.get(0);
  }

  @Test
  public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
    String stream = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>3,1,15,100,2,128,Azulão, live &amp; loud</body></html>", false);
    PlaylistItemInfo info = (PlaylistItemInfo) run(streamTask(), stream);
    // The comma list maps in order to current, status, peak, max, unique and bitrate; the rest of
    // the list after the sixth comma is the title with its HTML entity decoded.
    assertEquals("3 1 15 100 2 128", info.currentListeners + " " + info.status + " " + info.peakListeners
        + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    assertEquals("Azulão, live & loud", info.getSongTitle());
  }

  @Test
  public void fileTagsAreReadFromAnAssetAndARemoteAddress() throws Exception {
    // Maps every file descriptor to the key "asset", so the tags registered below are returned for
    // the opened asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Canto 1");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    Context context = RuntimeEnvironment.getApplication();
    AudioMetadata tags = (AudioMetadata) run(new AssetMetadataTask(tagCallback()),
        context.getAssets().openFd("Audio199120/playlist_673196_633959_199120/canto_1.ogg"));
    // No artist is registered, and the expected empty field shows that getArtist returns an empty
    // string rather than null.
    assertEquals("Canto 1||2019", tags.getTitle() + "|" + tags.getArtist() + "|" + tags.getYear());

    String url = "http://127.0.0.1:9/canto.ogg";
    // The key must be built with an empty header map, as toDataSource(url, headers) is used here;
    // port 9 is never contacted, because the shadow answers.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Azulão");
    assertEquals("Azulão", ((AudioMetadata) run(new RemoteMetadataTask(tagCallback()), url)).getArtist());
  }

  @Test
  public void failuresReachOnError() throws Exception {
    // The socket is bound and then closed to get a port where nothing listens, so the connection
    // is refused.
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    closed.close();
    assertEquals("error", run(streamTask(), "http://127.0.0.1:" + closed.getLocalPort() + "/"));
    String stream = serve("<html><body>Server is down</body></html>", false);
    assertEquals("error", run(streamTask(), stream));
    // Stops the previous server first, because serve overwrites the field and stop only shuts down
    // the last one.
    server.stop(0);
    // The "x" where the peak count belongs is not a number.
    stream = serve("<html><body>3,1,x,100,2,128,Song</body></html>", false);
    assertEquals("error", run(streamTask(), stream));

    String url = "http://127.0.0.1:9/broken.ogg";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException());
    assertEquals("error", run(new RemoteMetadataTask(tagCallback()), url));
  }

  @Test
  public void noResultAfterCancel() throws Exception {
    String stream = serve("<html><body>3,1,15,100,2,128,Song</body></html>", true);
    StreamMetadataTask task = streamTask();
    task.execute(stream);
    // Cancels only after the request is in flight, so the cancel hits a task blocked in the held
    // response.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    task.cancel(true);
    // Lets the handler reply; the empty results then show that no callback fires after
    // cancel(true).
    release.countDown();
    finish(task);
    assertTrue(results.isEmpty());
  }
}
