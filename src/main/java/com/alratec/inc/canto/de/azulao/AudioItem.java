package com.alratec.inc.canto.de.azulao;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

  /** The kind of a track, parsed from the track_types strings. */
  public enum Type {
    AUDIO, STREAM;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    static Type parse(String name) {
      // Only "stream", in any case, gives STREAM. Anything else, null included, is AUDIO.
      return "stream".equalsIgnoreCase(name) ? STREAM : AUDIO;
    }
  }

  /**
   * Its null uri makes isSameTrack false even against itself. areSame(EMPTY, EMPTY) is still true,
   * by identity.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

  public String uri;
  public String title;
  public String description;
  public String link;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** The shared item that stands for "no track"; it matches no real track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** True for an http(s) address: the file can be downloaded and cached. */
  public boolean isRemote() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** True when the track has a web address worth sharing: its uri. */
  public boolean hasLink() {
    return isRemote();
  }

  /** True when the uri names a file in the app's assets, under the playlist's folder. */
  public boolean isAsset() {
    // A relative path: no scheme colon and no leading slash. "song.mp3" counts; "/x/song.mp3" and
    // "content:x" do not.
    return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
  }

  public boolean isSameTrack(AudioItem other) {
    // Only uri is compared, so title and the other fields may differ. A null uri matches nothing.
    return other != null && uri != null && uri.equals(other.uri);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same.
    return a == b || (a != null && a.isSameTrack(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order must match createFromParcel. type must be non-null, since name() is called
    // on it.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(link);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so uri, title and description are read in the
      // order they were written.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.link = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // valueOf throws for a name that is not a Type.
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
