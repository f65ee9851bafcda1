/*
 * Exercises the five playlist manager services, each an IntentService reached through reflection
 * via its static getActionPrefix, getCurrentPlaylist, setCurrentPlaylist and getStatus methods.
 * Every test loops over all five, sets the current playlist, calls onHandleIntent directly with
 * LOAD, SAVE, EXPAND or CANCEL intents, then checks the status, the playlist and the broadcasts
 * heard. A local HTTP server serves an M3U and a PLS list for EXPAND. A context wrapper feeds the
 * test's own string arrays to the manager in place of resources. Because the current playlist and
 * status are read through static methods, each iteration sets the playlist afresh and clears heard
 * at its end.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The five PlaylistManagers' LOAD, SAVE, EXPAND and CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of every extra the managers read; STATUS is also read back from each broadcast.
   */
  private static final String X = "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.";
  /**
   * These classes are used only through reflection, so their prefixes and static methods are
   * reached via ReflectionHelpers.
   */
  private static final List<Class<?>> MANAGERS = Arrays.asList(Audio199119_PlaylistManager.class,
      Audio199120_PlaylistManager.class, Audio199121_PlaylistManager.class,
      Audio199122_PlaylistManager.class, Audio199123_PlaylistManager.class);

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each broadcast recorded as its action after "broadcast." plus its STATUS extra, which becomes
   * the text null when absent.
   */
  private final List<String> heard = new ArrayList<>();
  /** String arrays by resource id, as the EXPAND intent names them. */
  private final Map<Integer, String[]> arrays = new HashMap<>();
  /**
   * Each getResources call builds a Resources over the real assets whose getStringArray answers
   * from the test's map first and falls back to the real resources for any other id.
   */
  private final Context withArrays = new ContextWrapper(app) {
    @Override
    public Resources getResources() {
      Resources real = app.getResources();
      return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
        }
      };
    }
  };
  private HttpServer server;
  private String base;
  /**
   * Runs at the start of every request; it is volatile because the test thread sets it and the
   * server's thread reads it.
   */
  private volatile Runnable onRequest = () -> { };

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The M3U holds a titled EXTINF entry, a relative path and, after a blank line, an absolute
    // URL; %s is replaced by the server base when served.
    serve("/list.m3u", "#EXTM3U\n#EXTINF:12,First\none.ogg\n\n%s/two.ogg\n");
    // A one-entry PLS whose entry is titled Third.
    serve("/list.pls", "[playlist]\nFile1=three.ogg\nTitle1=Third\nNumberOfEntries=1\n");
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    IntentFilter filter = new IntentFilter();
    for (Class<?> cls : MANAGERS) {
      for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
        // Actions are per manager: each class's prefix, then "broadcast.", then the name.
        filter.addAction(prefix(cls) + "broadcast." + b);
      }
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Dropping everything up to "broadcast." removes the class prefix, so heard reads the same
        // for every manager.
        heard.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + " " + intent.getStringExtra(X + "STATUS"));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void serve(String path, String body) {
    server.createContext(path, exchange -> {
      onRequest.run();
      // The base is substituted per request, because it is known only after the server has
      // started.
      byte[] data = String.format(body, base).getBytes("UTF-8");
      exchange.sendResponseHeaders(200, data.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(data);
      }
    });
  }

  private static String prefix(Class<?> cls) {
    return ReflectionHelpers.callStaticMethod(cls, "getActionPrefix");
  }

  private static Playlist current(Class<?> cls) {
    return ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist");
  }

  private static void setCurrent(Class<?> cls, Playlist playlist) {
    ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
  }

  private PlaylistStatus status(Class<?> cls) {
    // getStatus is looked up with ContextWrapper as its parameter type, so that exact type has to
    // be given for the reflective call to find it.
    return ReflectionHelpers.callStaticMethod(cls, "getStatus", ClassParameter.from(ContextWrapper.class, app));
  }

  /** A manager whose resources answer the test's arrays. */
  private IntentService manager(Class<?> cls) {
    IntentService pm = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
    // A Service's getResources goes to its base context, so replacing mBase sends the resource ids
    // in EXPAND intents to the test's map.
    ReflectionHelpers.setField(ContextWrapper.class, pm, "mBase", withArrays);
    return pm;
  }

  private Intent intent(Class<?> cls, String action, String filename) {
    return new Intent(prefix(cls) + "action." + action).putExtra(X + "FILENAME", filename);
  }

  private void handle(IntentService pm, Intent intent) {
    // onHandleIntent runs on the test thread, so the manager's work is done when it returns;
    // idling the looper then delivers the local broadcasts it queued.
    ReflectionHelpers.callInstanceMethod(pm, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent expand(Class<?> cls, String... files) {
    // Ids continue after the map's current entries: the first call takes 1 to 4 and the next takes
    // 5 to 8, so a second expand never reuses ids.
    int id = arrays.size() + 1;
    String[] titles = { "Remote", "Local", "Pls" };
    String[] types = { "audio", "audio", "stream" };
    arrays.put(id, files);
    // Titles, descriptions and types are cut to the number of files, so a single file gets only
    // Remote, d1 and audio.
    arrays.put(id + 1, Arrays.copyOf(titles, files.length));
    arrays.put(id + 2, Arrays.copyOf(new String[] { "d1", "d2", "d3" }, files.length));
    arrays.put(id + 3, Arrays.copyOf(types, files.length));
    // The file name differs per manager class, and SAVE_AFTER_EXPANDING makes the expand also
    // save, which adds a PLAYLIST_SAVED broadcast.
    return intent(cls, "EXPAND", cls.getSimpleName() + ".json")
        .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILES_RES_ID", id)
        .putExtra(X + "TITLES_RES_ID", id + 1).putExtra(X + "DESCRIPTIONS_RES_ID", id + 2)
        .putExtra(X + "TRACK_TYPES_RES_ID", id + 3);
  }

  /**
   * A playlist with no tracks, with id Screen, name Name, folder Folder and description About.
   */
  private static Playlist stub() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "Name");
    builder.path = "Folder";
    builder.description = "About";
    return builder.build();
  }

  /**
   * One line for the playlist's fields and current index, then one line per track, so a mismatch
   * shows which field differs; String.join prints null fields as null.
   */
  private static String describe(Playlist p) {
    StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.description + "|"
        + p.expandMode + "|" + p.shuffleMode + "|" + p.repeatMode + "|" + p.getCurrentIndex());
    for (int i = 0; i < p.size(); i++) {
      AudioItem t = p.getItem(i);
      s.append("\n").append(String.join("|", t.uri, t.title, t.description, t.link, t.artist, t.album, t.year, t.type.name()));
    }
    return s.toString();
  }

  @Test
  public void saveThenLoadBackKeepsEveryField() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen", "Name");
    builder.path = "Folder";
    builder.description = "About";
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    Playlist saved = builder.addTracks(new String[] { "a.ogg", "http://127.0.0.1:1/b.mp3" },
        new String[] { "A", "B" }, new String[] { "About A", "About B" }, new String[] { "audio", "stream" }).build();
    // Index 1, the stream track, is made current and given every optional field, so the round trip
    // has to carry them too.
    saved.setCurrentIndex(1);
    AudioItem b = saved.getItem(1);
    b.link = "link";
    b.artist = "artist";
    b.album = "album";
    b.year = "1991";
    for (Class<?> cls : MANAGERS) {
      setCurrent(cls, saved);
      // The current playlist is set to null between SAVE and LOAD, so the saved file is all that
      // links them; each intent also gets a new manager instance.
      handle(manager(cls), intent(cls, "SAVE", "saved.json"));
      setCurrent(cls, null);
      handle(manager(cls), ReflectionHelpers.callStaticMethod(cls, "createLoadIntent",
          ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "saved.json")));
      assertEquals(describe(saved), describe(current(cls)));
      // A successful SAVE and LOAD broadcast with no STATUS extra, heard as null.
      assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), heard);
      heard.clear();
    }
  }

  @Test
  public void loadTellsFreshFromStaleAndMissing() {
    for (Class<?> cls : MANAGERS) {
      setCurrent(cls, stub());
      handle(manager(cls), intent(cls, "SAVE", "list.json"));
      setCurrent(cls, null);
      handle(manager(cls), intent(cls, "LOAD", "list.json"));
      assertEquals(PlaylistStatus.FRESH, status(cls));
      assertEquals("Screen", current(cls).id);
      // Backdating the file two days makes the next load report STALE instead of FRESH.
      assertTrue(app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
      handle(manager(cls), intent(cls, "LOAD", "list.json"));
      assertEquals(PlaylistStatus.STALE, status(cls));
      handle(manager(cls), intent(cls, "LOAD", "missing.json"));
      assertEquals(PlaylistStatus.NOT_FOUND, status(cls));
      // A load that is not fresh sends PLAYLIST_NOT_LOADED with the status as its STATUS extra.
      assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null",
          "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
      heard.clear();
    }
  }

  @Test
  public void expandReplacesRemoteListsByTheirTracksAndKeepsTheFolder() {
    // The screen's real arrays hold nothing to expand, while the test's arrays below, with remote
    // M3U and PLS lists, do.
    assertFalse(Playlist.isExpandable(app, R.array.Audio199120_track_types, R.array.Audio199120_track_files));
    for (Class<?> cls : MANAGERS) {
      setCurrent(cls, stub());
      Intent intent = expand(cls, base + "/list.m3u", "canto_1.ogg", base + "/list.pls?x=1");
      assertTrue(Playlist.isExpandable(withArrays, intent.getIntExtra(X + "TRACK_TYPES_RES_ID", 0),
          intent.getIntExtra(X + "FILES_RES_ID", 0)));
      handle(manager(cls), intent);
      assertEquals(PlaylistStatus.SAVED, status(cls));
      // The M3U gives one.ogg, resolved against the list's URL and titled First by its EXTINF, and
      // two.ogg, which has no EXTINF and takes the entry's title Remote; both take the entry's
      // description d1. The local file keeps Local and d2, and the PLS gives three.ogg titled
      // Third with the entry's stream type. The playlist's own fields remain those of the stub.
      assertEquals("Screen|Name|Folder|About|AUTOMATIC|SEQUENTIAL|OFF|-1\n"
          + base + "/one.ogg|First|d1|null|null|null|null|AUDIO\n"
          + base + "/two.ogg|Remote|d1|null|null|null|null|AUDIO\n"
          + "canto_1.ogg|Local|d2|null|null|null|null|AUDIO\n"
          + base + "/three.ogg|Third|d3|null|null|null|null|STREAM", describe(current(cls)));

      // A list the server does not have fails the expand; the playlist keeps its four tracks from
      // before, and the only broadcast is the ERROR.
      handle(manager(cls), expand(cls, base + "/gone.m3u"));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, status(cls));
      assertEquals(4, current(cls).size());
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "ERROR ERROR_EXPANDING"), heard);
      heard.clear();
    }
  }

  @Test
  public void cancelStopsARunningExpandAndLaterLoads() {
    for (Class<?> cls : MANAGERS) {
      Playlist before = stub();
      setCurrent(cls, before);
      IntentService pm = manager(cls);
      // The CANCEL is delivered from inside the server's handler, while the expand is waiting on
      // its first request, so it arrives in the middle of the expand.
      onRequest = () -> pm.onStartCommand(new Intent(prefix(cls) + "action.CANCEL"), 0, 1);
      handle(pm, expand(cls, base + "/list.m3u", "canto_1.ogg"));
      // Reset so that requests in later iterations are served normally.
      onRequest = () -> { };
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(cls));
      // A cancelled expand leaves a playlist equal to the one set before it.
      assertEquals(before, current(cls));
      // The cancel also ends the next LOAD on the same instance, which is reported as
      // CANCELLED_LOADING.
      handle(pm, intent(cls, "LOAD", "list.json"));
      assertEquals(PlaylistStatus.CANCELLED_LOADING, status(cls));
      // A cancel that comes before any expand ends the next expand once, as cancelled.
      IntentService fresh = manager(cls);
      fresh.onStartCommand(new Intent(prefix(cls) + "action.CANCEL"), 0, 1);
      // canto_1.ogg is a local file, so no request is made, and the earlier cancel still ends this
      // expand.
      handle(fresh, expand(cls, "canto_1.ogg"));
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(cls));
      // Each cancellation is sent as an ERROR broadcast carrying the cancel status, one per task
      // it ended.
      assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
      heard.clear();
    }
  }
}
