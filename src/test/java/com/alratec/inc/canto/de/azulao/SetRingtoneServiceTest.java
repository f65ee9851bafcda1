/*
 * Drives SetRingtoneService directly: each request builds the service and calls onHandleIntent
 * with the same extras the screens send, then collects the local broadcast it answers with. Every
 * request must produce exactly one broadcast, RINGTONE_SET or ERROR. Checks then read the default
 * sound back through RingtoneManager and the content resolver, comparing its kind flags and bytes
 * with the asset or the served file. A local HttpServer serves a remote copy of one asset.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Prefix of the service's action and extra names; the receiver strips it, so broadcasts holds
   * only RINGTONE_SET or ERROR.
   */
  private static final String P = "com.alratec.inc.canto.de.azulao.SetRingtoneService.";
  /**
   * Asset folder sent as AUDIO_FOLDER; asset reads the expected bytes from the same folder.
   */
  private static final String FOLDER = "Audio199120/playlist_673196_633959_199120";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    // A local broadcast matches only if the filter holds every category the intent carries, so
    // this lets broadcasts with the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent.getAction().substring(P.length()));
      }
    }, filter);
  }

  /** Sends the activities' intent for item and type; returns the broadcast the service answered. */
  private String set(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    // The work runs on the test thread, and the broadcast it sends reaches the receiver only when
    // the looper runs on the next line.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one answer per request; it is removed so the next request starts from an empty list.
    assertEquals(1, broadcasts.size());
    return broadcasts.remove(0);
  }

  private byte[] asset(String name) throws Exception {
    try (InputStream in = context.getAssets().open(FOLDER + "/" + name)) {
      return read(in);
    }
  }

  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /** Checks that the default sound of type is a media entry flagged as that kind holding content. */
  private void assertDefault(int type, byte[] content) throws Exception {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
    assertNotNull(uri);
    // Read in this order, the four flags make the four digits of kinds: ringtone, notification,
    // alarm, music.
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC};
    try (Cursor cursor = context.getContentResolver().query(uri, flags, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      String kinds = "";
      for (int i = 0; i < 4; i++) {
        kinds += cursor.getInt(i);
      }
      // A ringtone expects "1000" and a notification "0100"; any other type expects "0010", with
      // the music flag clear in every case.
      assertEquals(type == RingtoneManager.TYPE_RINGTONE ? "1000" : type == RingtoneManager.TYPE_NOTIFICATION ? "0100" : "0010", kinds);
    }
    // The stored sound must hold exactly the expected bytes.
    assertArrayEquals(content, read(context.getContentResolver().openInputStream(uri)));
  }

  @Test
  public void eachSoundKindIsSetFromAnAssetTrack() throws Exception {
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    for (int i = 0; i < 3; i++) {
      // canto_1.ogg to canto_3.ogg, one per sound kind.
      String name = "canto_" + (i + 1) + ".ogg";
      assertEquals("RINGTONE_SET", set(new AudioItem(name, "Canto", "", AudioItem.Type.AUDIO), types[i]));
      assertDefault(types[i], asset(name));
    }
  }

  @Test
  public void aRemoteTrackIsDownloadedWhileALiveStreamOrAMissingTrackIsRefused() throws Exception {
    final byte[] song = asset("canto_2.ogg");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/songs/azulao.ogg", exchange -> {
      exchange.sendResponseHeaders(200, song.length);
      exchange.getResponseBody().write(song);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/azulao.ogg";
      int alarm = RingtoneManager.TYPE_ALARM;
      // A STREAM item is refused even though its address serves a full file, and an asset name
      // that does not exist is refused too; neither leaves an alarm default behind.
      assertEquals("ERROR", set(new AudioItem(url, "Live", "", AudioItem.Type.STREAM), alarm));
      assertEquals("ERROR", set(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.AUDIO), alarm));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, alarm));
      // The same remote track is set twice; the query below shows both runs leave one media entry
      // named azulao.ogg, the last segment of the address.
      for (int i = 0; i < 2; i++) {
        assertEquals("RINGTONE_SET", set(new AudioItem(url, "Azulão", "", AudioItem.Type.AUDIO), alarm));
      }
      assertDefault(alarm, song);
      try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          null, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"azulao.ogg"}, null)) {
        assertEquals(1, cursor.getCount());
      }
    } finally {
      server.stop(0);
    }
  }
}
