/*
 * Checks the Playlist's play order through its public next, previous and index calls, on playlists
 * built by one helper. One test checks that shuffle visits every track exactly once before next
 * returns false. The other checks how each repeat mode treats the first and last tracks.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The play-order rules the service and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Builds a playlist of count tracks named t0.ogg, t1.ogg and so on, passing the same name array
   * as all four addTracks arguments, with the shuffle mode set on the builder before build.
   */
  private static Playlist tracks(int count, Playlist.ShuffleMode shuffleMode) {
    String[] files = new String[count];
    for (int i = 0; i < count; i++) {
      files[i] = "t" + i + ".ogg";
    }
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null);
    builder.shuffleMode = shuffleMode;
    return builder.addTracks(files, files, files, files).build();
  }

  @Test
  public void shufflePlaysEveryTrackOnceThenEnds() {
    Playlist playlist = tracks(20, Playlist.ShuffleMode.SHUFFLE);
    List<Integer> played = new ArrayList<>();
    List<Integer> all = new ArrayList<>();
    // Each pass records the index now playing and appends the next counting number to all, so
    // after n passes all holds 0 to n-1.
    while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      played.add(playlist.getCurrentIndex());
      all.add(all.size());
    }
    // This fails only if the shuffle happens to give the plain order 0 to 19; the sorted
    // comparison below proves each index came exactly once.
    assertTrue("shuffled", !played.equals(all));
    Collections.sort(played);
    assertEquals(all, played);
  }

  @Test
  public void nextAndPreviousAtTheEnds() {
    Playlist playlist = tracks(3, Playlist.ShuffleMode.SEQUENTIAL);
    playlist.setCurrentIndex(2);
    // With no repeat mode set, a manual next on the last track reports no move and keeps the
    // index.
    assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // One-track repeat makes an automatic advance replay track 2.
    assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // All-tracks repeat wraps forward from 2 to 0, and previous wraps back from 0 to 2.
    assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    assertEquals(2, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    playlist.setCurrentIndex(0);
    // Under one-track repeat, previous on the first track stays at 0, while a manual next still
    // moves on to 1.
    playlist.previous();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
  }
}
