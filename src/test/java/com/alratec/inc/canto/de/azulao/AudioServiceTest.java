/*
 * Runs AudioService over Robolectric's shadow MediaPlayer and records each local broadcast as its
 * action suffix plus any state, now-playing text or error extra. Tests build the Audio199120
 * screen's playlist from its resource arrays and send play, pause, next, previous and stop intents
 * through send(). Because send() also advances the main looper 50 ms, the 10 ms preparation has
 * finished when it returns. The one-second track length lets a test run a track to its end to
 * check each repeat mode. The last test goes through Audio199120_PlaylistManager to load a
 * playlist the service does not hold.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's intents, the broadcasts the screens read and the end of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String P = "com.alratec.inc.canto.de.azulao.";
  /**
   * Class name of the Audio199120 screen, used as the playlist id and expected as the target of
   * the notification's content intent.
   */
  private static final String SCREEN = P + "Audio199120";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // Every track lasts one second and is prepared in 10 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    service = Robolectric.buildService(AudioService.class).create().get();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
      filter.addAction(P + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Unset extras read as null and concatenate as the text null, which replace strips, so
        // TRACK_CHANGED with no extras is heard as "TRACK_CHANGED " with a trailing space.
        String extra = intent.getStringExtra(P + "extra.STATE") + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
            + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
        heard.add(intent.getAction().substring((P + "broadcast.").length()) + " " + extra.replace("null", ""));
      }
    }, filter);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app,
        R.array.Audio199120_track_files, R.array.Audio199120_track_titles,
        R.array.Audio199120_track_descriptions, R.array.Audio199120_track_types);
    // The path becomes the playlist's folder; one test later repoints that folder so the files
    // cannot be played.
    builder.path = "Audio199120/playlist_673196_633959_199120";
    builder.id = SCREEN;
    playlist = builder.build();
  }

  private void send(Intent intent) {
    service.onStartCommand(intent, 0, 1);
    // 50 ms covers the 10 ms preparation, so a PLAY has reached Playing by the time send returns.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private Intent play(int index) {
    return new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index);
  }

  private List<String> heard() {
    // Returns a copy and clears the list, so each assert sees only the broadcasts heard since the
    // previous call.
    List<String> copy = new ArrayList<>(heard);
    heard.clear();
    return copy;
  }

  @Test
  public void playPauseResumeAndStop() {
    service.setPlaylist(playlist);
    send(play(1));
    // A PLAY from idle announces the track first, then Preparing, then Playing.
    assertEquals(Arrays.asList("TRACK_CHANGED ", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard());
    assertSame(playlist.getItem(1), service.getCurrentItem());
    assertEquals("Dawn song", service.getNowPlayingText());
    assertFalse(service.isStreaming());
    assertEquals(AudioService.State.Playing, playlist.playerState);
    // The foreground notification's content intent opens the screen named by the playlist id and
    // carries the fromNotification flag.
    Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(SCREEN, open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));

    send(new Intent(service.getPauseAction()));
    assertTrue(service.isPaused());
    // A PLAY for the paused track resumes it, so only Paused and Playing are heard, with no new
    // TRACK_CHANGED or Preparing.
    send(play(1));
    assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), heard());
    send(new Intent(service.getStopAction()));
    assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard());
    assertFalse(service.hasCurrentTrack());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void nextAndPreviousPlayTheNeighbourTrack() {
    service.setPlaylist(playlist);
    send(play(0));
    send(new Intent(service.getNextAction()));
    assertSame(playlist.getItem(1), service.getCurrentItem());
    send(new Intent(service.getPreviousAction()));
    assertSame(playlist.getItem(0), service.getCurrentItem());
    assertTrue(service.isPlaying());
    // One Playing is heard per track started: index 0, then 1, then 0 again.
    assertEquals(3, heard().stream().filter(s -> s.equals("STATE_CHANGED Playing")).count());
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode() {
    service.setPlaylist(playlist);
    // Indexed by RepeatMode ordinal: the first mode stops on the last track, index 2; the second
    // replays index 2; the third wraps round to index 0.
    String[] expected = { "Stopped 2", "Playing 2", "Playing 0" };
    for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
      service.setRepeatMode(mode);
      send(play(2));
      // A further second passes the one-second track length, so completion and the repeat mode's
      // choice have both run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals(expected[mode.ordinal()], service.getState() + " " + playlist.getCurrentIndex());
    }
  }

  @Test
  public void aTrackThatCannotPlaySendsStoppedThenError() {
    // Points the folder where none of the tracks can be found, so the first track fails to play.
    playlist.folder = "nowhere";
    service.setPlaylist(playlist);
    send(play(0));
    // The failure is heard as Stopped followed by an ERROR naming the track title.
    assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Morning call"), heard());
  }

  private Intent playOfScreen(String file) {
    // Carries what the service needs to fetch a playlist it lacks: the id, a title to show
    // meanwhile, the manager's action prefix and a PendingIntent that loads the named file; a new
    // request code each time stops two such PendingIntents that differ only in extras from being
    // treated as the same one.
    return play(2).putExtra(P + "extra.PLAYLIST_ID", SCREEN).putExtra(P + "extra.TITLE", "Evening song")
        .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio199120_PlaylistManager.getActionPrefix())
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, RequestCodes.next(), Audio199120_PlaylistManager.createLoadIntent(app, file), 0));
  }

  /** A PLAY for a playlist the service lacks loads it through its manager, then plays. */
  @Test
  public void aPlayForAnotherPlaylistWaitsForItsLoad() {
    Audio199120_PlaylistManager.setCurrentPlaylist(playlist);
    Audio199120_PlaylistManager manager = Robolectric.buildService(Audio199120_PlaylistManager.class).create().get();
    // The screen's playlist is saved to a file first, so the load that PLAY sets off has something
    // to read.
    manager.onHandleIntent(new Intent(Audio199120_PlaylistManager.getActionPrefix() + "action.SAVE")
        .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio199120_playlist.json"));
    send(playOfScreen("Audio199120_playlist.json"));
    // The PLAY fired the load PendingIntent, and handling that intent on the manager loads the
    // playlist, which the service then plays from track 2.
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertEquals(SCREEN, service.getPlaylist().id);
    assertEquals(2, service.getPlaylist().getCurrentIndex());
    assertEquals(AudioService.State.Playing, service.getState());

    // A playlist with another id forces the next PLAY to load again, this time from a file that
    // does not exist.
    service.setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
    send(playOfScreen("missing.json"));
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    // heard is not cleared between the two halves, so it holds both runs: the first as text,
    // track, Preparing and Playing, and the missing file as the text again, then Stopped and an
    // ERROR naming the title.
    assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Evening song", "TRACK_CHANGED ",
        "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED Evening song",
        "STATE_CHANGED Stopped", "ERROR Unable to play Evening song"), heard());
  }
}
