/*
 * Keeps one screen's tracks together with the current index, a shuffle order and a repeat mode,
 * and walks them with next and previous. PlaylistBuilder turns parallel arrays of files, titles,
 * descriptions and types into tracks. It fetches any remote .m3u or .pls entry over HTTP and puts
 * the tracks that list names in its place, and build then copies the tracks into a Playlist and
 * shuffles its order if asked. PlaylistStore writes a playlist as JSON to a private app file and
 * reads it back through a builder, restoring the current index. The builder's fetch blocks on the
 * network.
 */
package com.alratec.inc.canto.de.azulao;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one screen with the current track, the play order and the repeat mode. Asset
 * tracks live under folder; remote playlist entries (.m3u / .pls over http) are expanded into
 * the tracks they list.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { AUTOMATIC }

  /** MANUAL is a user skip; AUTOMATIC is the end of a track, which honours ONE_TRACK. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  /**
   * Counts up across every playlist in the process; the first call to nextSequenceNumber returns
   * 1.
   */
  private static int sequenceNumber;

  public String id;
  public String name;
  public String folder;
  public String description;
  public ExpandMode expandMode;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.State playerState = AudioService.State.Stopped;

  /**
   * Stored as given; build passes it a fresh copy.
   */
  private final List<AudioItem> items;
  /** The play order under SHUFFLE: indexes into items. */
  private final List<Integer> order = new ArrayList<>();
  /**
   * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem then
   * returns null for values out of range.
   */
  private int current = -1;

  /**
   * order starts as 0, 1, ..., size-1 and shuffle only permutes it, so it holds each item index
   * exactly once while items keeps its size.
   */
  Playlist(List<AudioItem> items) {
    this.items = items;
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
  }

  /** True when any entry of the arrays is a remote playlist that must be fetched and expanded. */
  public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(trackTypesResId);
    String[] files = res.getStringArray(trackFilesResId);
    for (int i = 0; i < files.length; i++) {
      // Only the uri and type matter for this check, so title and description stay null. A types
      // array shorter than files passes null to parse.
      if (isRemotePlaylist(new AudioItem(files[i], null, null, AudioItem.Type.parse(at(types, i))))) {
        return true;
      }
    }
    return false;
  }

  static boolean isRemotePlaylist(AudioItem item) {
    if (!item.isRemote()) {
      return false;
    }
    return path(item.uri).endsWith(".m3u") || path(item.uri).endsWith(".pls");
  }

  /** The address without its query or fragment, in lower case. */
  private static String path(String uri) {
    // Everything from the first ? or # onward is dropped, so a/b.m3u#t becomes a/b.m3u.
    return uri.replaceFirst("[?#].*", "").toLowerCase(Locale.US);
  }

  public static int nextSequenceNumber() {
    return ++sequenceNumber;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(current);
  }

  public int getCurrentIndex() {
    return current;
  }

  public void setCurrentIndex(int index) {
    current = index;
  }

  public boolean isCurrentIndex(int index) {
    return index == current;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  public boolean isSamePlaylist(Playlist other) {
    // True for the same object or for equal non-null ids; two playlists without ids count as the
    // same only when they are the same object.
    return other != null && (other == this || (id != null && id.equals(other.id)));
  }

  public boolean isIdentical(Playlist other) {
    return this == other;
  }

  public boolean hasSameOrder(Playlist other) {
    // Compares play orders only, so two unshuffled playlists of the same size compare equal.
    return other != null && order.equals(other.order);
  }

  public void shuffle() {
    // Only the order is permuted; current keeps pointing at the same track, and the order matters
    // only while shuffleMode is SHUFFLE.
    Collections.shuffle(order);
  }

  private int trackAt(int position) {
    // Maps a play position to an item index. Under SHUFFLE with order [2, 0, 1], position 0 is
    // item 2; otherwise the position is the index.
    return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
  }

  private int position() {
    // The inverse of trackAt. With current at -1 it gives -1 in both modes, since order never
    // holds -1.
    return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(current) : current;
  }

  /** Moves back one track in play order; from the first it wraps under ALL_TRACKS, else stays. */
  public void previous() {
    if (items.isEmpty()) {
      return;
    }
    // With no current track this is -2, so it lands on position 0 under any repeat mode, because
    // the wrap needs current >= 0.
    int pos = position() - 1;
    if (pos < 0) {
      // Example with 3 tracks at position 0: ALL_TRACKS goes to position 2, and the other modes
      // stay at position 0.
      pos = (repeatMode == RepeatMode.ALL_TRACKS && current >= 0) ? items.size() - 1 : 0;
    }
    current = trackAt(pos);
  }

  /**
   * Moves on one track in play order and says whether there is one to play: an automatic advance
   * stays on the track under ONE_TRACK, and past the last track only ALL_TRACKS wraps.
   */
  public boolean next(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    // ONE_TRACK replays only on an automatic advance and only with a valid current track; a manual
    // skip moves on as usual.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
      return true;
    }
    // With no current track the position is -1, so next starts at position 0, the first track in
    // play order.
    int pos = position() + 1;
    if (pos >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        // Past the end without ALL_TRACKS, current stays on the last track and false is returned.
        return false;
      }
      pos = 0;
    }
    current = trackAt(pos);
    return true;
  }

  private static String at(String[] values, int index) {
    // Shorter or null arrays give null for the missing entries, so the titles and descriptions
    // arrays may be shorter than files.
    return (values != null && index < values.length) ? values[index] : null;
  }

  /** Builds a playlist from the track arrays; on a worker thread it also expands remote lists. */
  public static class PlaylistBuilder {
    private enum BuildState { PENDING, RUNNING, FINISHED, FAILED }

    public String id;
    public String name;
    public String path;
    public String description;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * volatile so that a state check or cancel made on another thread is seen by the thread
     * running addTracks.
     */
    private volatile BuildState state = BuildState.PENDING;
    private volatile boolean cancelled;

    public PlaylistBuilder(Context context) {
      // The context's class name becomes the playlist id, so each screen class gets its own id.
      this(context.getClass().getName(), null);
    }

    public PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
          res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
    }

    /** One track per entry, except that a remote playlist entry is fetched and replaced by its tracks. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                     String[] trackTypes) {
      // Each call sets RUNNING again, even after an earlier FAILED, and the tracks from earlier
      // calls are kept.
      state = BuildState.RUNNING;
      try {
        // cancelled is checked only between entries, so an expansion already in progress runs to
        // its end.
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
              AudioItem.Type.parse(at(trackTypes, i)));
          if (isRemotePlaylist(item)) {
            items.addAll(expand(item));
          } else {
            items.add(item);
          }
        }
        state = BuildState.FINISHED;
      } catch (IOException e) {
        e.printStackTrace();
        state = BuildState.FAILED;
      }
      return this;
    }

    /** Reads an .m3u (#EXTINF titles) or .pls (FileN / TitleN) list; relative entries resolve against it. */
    private static List<AudioItem> expand(AudioItem entry) throws IOException {
      URL base = new URL(entry.uri);
      // The format is chosen by extension: .pls is read as key=value lines, and anything else as
      // .m3u.
      boolean pls = path(entry.uri).endsWith(".pls");
      // Keyed by entry number. LinkedHashMap keeps the order in which keys first appear, so a
      // repeated FileN keeps its first position with its last value.
      Map<String, String> uris = new LinkedHashMap<>();
      Map<String, String> titles = new HashMap<>();
      String title = null;
      HttpURLConnection connection = (HttpURLConnection) base.openConnection();
      // Connecting and each read wait at most 15 seconds before throwing.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        for (String line; (line = in.readLine()) != null; ) {
          line = line.trim();
          int eq = line.indexOf('=');
          // In .pls, "File1=a.mp3" stores a.mp3 under "1" and "Title1=A" stores A under "1", so
          // files and titles pair by number. Other keys, and lines without '=', are ignored.
          if (pls && eq > 0) {
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            if (key.startsWith("file")) {
              uris.put(key.substring(4), value);
            } else if (key.startsWith("title")) {
              titles.put(key.substring(5), value);
            }
          } else if (!pls && line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // "#EXTINF:123,Artist - Song" gives "Artist - Song", which applies only to the next
            // uri line.
            title = comma < 0 ? null : line.substring(comma + 1).trim();
          } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
            // m3u entries are numbered 0, 1, 2 in the order they arrive, so they share the keying
            // used for .pls.
            String key = String.valueOf(uris.size());
            uris.put(key, line);
            titles.put(key, title);
            title = null;
          }
        }
      } finally {
        connection.disconnect();
      }
      List<AudioItem> tracks = new ArrayList<>();
      for (Map.Entry<String, String> e : uris.entrySet()) {
        String t = titles.get(e.getKey());
        tracks.add(new AudioItem(new URL(base, e.getValue()).toString(), t != null ? t : entry.title,
            entry.description, entry.type));
      }
      return tracks;
    }

    /** Null when a fetch failed; after a cancel it holds the tracks added so far. */
    public Playlist build() {
      // A build before any addTracks call gives an empty playlist, because PENDING is not FAILED.
      if (state == BuildState.FAILED) {
        return null;
      }
      // Copies items, so later addTracks calls do not change a playlist that is already built.
      Playlist playlist = new Playlist(new ArrayList<>(items));
      playlist.id = id;
      playlist.name = name;
      playlist.folder = path;
      playlist.description = description;
      playlist.expandMode = expandMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // current stays -1 here, so the shuffled order decides which track next picks first.
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      return state == BuildState.PENDING;
    }

    public boolean isRunning() {
      return state == BuildState.RUNNING;
    }
  }

  /**
   * Loads and saves a playlist as JSON in the app's private files; the file's time is the
   * playlist's timestamp.
   */
  public static class PlaylistStore {
    public enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

    /**
     * volatile so that another thread can set CANCELLED and stop a running load between reads.
     */
    public volatile StoreState state = StoreState.IDLE;
    /**
     * Milliseconds: the file's modification time after load, or the clock time after save.
     */
    public long timestamp;
    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    /** A missing file throws FileNotFoundException; an unreadable one another IOException. */
    public void load(Context context, String filename) throws IOException {
      state = StoreState.LOADING;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // Cancel is checked after each read, so at most one more buffer is taken once it is set. A
        // read of 0 or -1 ends the loop.
        for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; ) {
          data.write(buffer, 0, n);
        }
        if (state == StoreState.CANCELLED) {
          // A cancelled load keeps the previous playlist and timestamp and leaves state at
          // CANCELLED.
          return;
        }
        timestamp = context.getFileStreamPath(filename).lastModified();
        // Malformed JSON becomes an IOException through failed, just like a read error.
        playlist = fromJson(new JSONObject(data.toString("UTF-8")));
        state = StoreState.LOADED;
      } catch (JSONException | IOException e) {
        throw failed(e);
      }
    }

    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String filename) throws IOException {
      state = StoreState.SAVING;
      // MODE_PRIVATE replaces the whole file, so nothing from an older, longer playlist is left
      // behind.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(toJson(playlist).toString().getBytes("UTF-8"));
        timestamp = System.currentTimeMillis();
        state = StoreState.SAVED;
      } catch (JSONException | IOException e) {
        throw failed(e);
      }
    }

    private IOException failed(Exception e) {
      state = StoreState.FAILED;
      // Sets FAILED and returns the exception rather than throwing it, so callers write throw
      // failed(e). A JSONException is wrapped as the cause.
      return e instanceof IOException ? (IOException) e : new IOException(e);
    }

    public boolean isLoading() {
      return state == StoreState.LOADING;
    }

    public boolean isSaving() {
      return state == StoreState.SAVING;
    }

    public boolean isCancelled() {
      return state == StoreState.CANCELLED;
    }

    public boolean isFailed() {
      return state == StoreState.FAILED;
    }

    /**
     * Keys line up with the values array in toJson, and fromJson reads them by the same names, so
     * a new field must be added in all three places.
     */
    private static final String[] ITEM_KEYS =
        { "uri", "title", "description", "link", "artist", "album", "year" };

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items) {
        String[] values = { item.uri, item.title, item.description, item.link, item.artist,
            item.album, item.year };
        JSONObject o = new JSONObject().put("type", item.type.name());
        for (int i = 0; i < ITEM_KEYS.length; i++) {
          // In org.json, putting a null value removes the key, so missing fields are left out of
          // the file and read back as null.
          o.put(ITEM_KEYS[i], values[i]);
        }
        items.put(o);
      }
      // current is saved so a reload resumes on the same track. The shuffled order itself is not
      // saved.
      return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
          .put("description", p.description)
          .put("expandMode", p.expandMode == null ? null : p.expandMode.name())
          .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
          .put("current", p.current).put("items", items);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
      PlaylistBuilder b = new PlaylistBuilder(o.optString("id", null), o.optString("name", null));
      b.path = o.optString("folder", null);
      b.description = o.optString("description", null);
      // A null expandMode was never written, so has() is false and the field stays null instead of
      // taking the builder's AUTOMATIC.
      b.expandMode = o.has("expandMode") ? ExpandMode.valueOf(o.getString("expandMode")) : null;
      // Missing modes fall back to SEQUENTIAL and OFF. An unknown name makes valueOf throw
      // IllegalArgumentException.
      b.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      b.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
      JSONArray items = o.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject j = items.getJSONObject(i);
        AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
            j.optString("description", null), AudioItem.Type.parse(j.optString("type")));
        item.link = j.optString("link", null);
        item.artist = j.optString("artist", null);
        item.album = j.optString("album", null);
        item.year = j.optString("year", null);
        // Items go straight into the builder's list, so no remote list is fetched again on load.
        b.items.add(item);
      }
      // state is still PENDING here, so build does not return null.
      Playlist playlist = b.build();
      // Set after build, because build leaves current at -1. Under SHUFFLE, the restored index is
      // looked up in a freshly shuffled order.
      playlist.current = o.optInt("current", -1);
      return playlist;
    }
  }
}
