/*
 * Runs one MediaPlayer at a time for the current track of the held Playlist. onStartCommand
 * dispatches the action intents. A PLAY for a playlist not held here is parked in the pending
 * fields until the static onPlaylistLoaded hands over that playlist on the main thread.
 * playCurrent prepares asynchronously; onPrepared starts playback, and onCompletion advances
 * through the Playlist or stops. Every state change goes through setState, which mirrors the state
 * into the playlist, moves the service in or out of the foreground and broadcasts STATE_CHANGED.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the playlist's folder,
 * remote ones by URL. Takes the PLAY / PAUSE / STOP / PREVIOUS / NEXT intents, reports through
 * local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum State { Stopped, Preparing, Playing, Paused }

  private static final String P = "com.alratec.inc.canto.de.azulao.";
  private static final String CHANNEL = "audio_player";
  /**
   * Set in onCreate and cleared in onDestroy only if still this service; the static callbacks
   * reach the running service through it.
   */
  private static AudioService instance;

  /** Start offset (ms) of the next prepared track, used only while resume is enabled. */
  int resumePosition;
  private boolean resumeEnabled;

  private LocalBroadcastManager broadcasts;
  private MediaPlayer player;
  /**
   * True only between onPrepared and release(); position, duration and seek check it before using
   * the player.
   */
  private boolean prepared;
  private State state = State.Stopped;
  private Playlist playlist;
  /** Set when the manager expanded the playlist held here, so a PLAY by id loads the new one. */
  private boolean playlistStale;
  private AudioItem currentItem;
  private String nowPlayingText;
  /**
   * Non-null while a PLAY waits for its playlist; clearPending resets only this, so pendingIndex
   * and pendingTitle stay readable afterwards.
   */
  private String pendingId;
  private int pendingIndex;
  private String pendingTitle;

  /** Ends a PLAY that waits for its playlist when the manager cannot load it. */
  private final BroadcastReceiver loadFailed = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores failures that arrive after the wait has ended.
      if (pendingId != null) {
        clearPending();
        fail(pendingTitle);
      }
    }
  };

  /** Called on a manager's worker thread after every load; plays a PLAY that waits for this list. */
  static void onPlaylistLoaded(final Playlist loaded) {
    // Posting to the main looper puts this after the service's own callbacks, and instance is read
    // when the post runs, not when it is sent.
    new Handler(Looper.getMainLooper()).post(() -> {
      AudioService service = instance;
      // Only the playlist being waited for is taken. A pendingIndex of -1 becomes 0, the first
      // track.
      if (loaded != null && service != null && loaded.id != null && loaded.id.equals(service.pendingId)) {
        service.clearPending();
        service.setPlaylist(loaded);
        loaded.setCurrentIndex(Math.max(service.pendingIndex, 0));
        service.playCurrent();
      }
    });
  }

  /** Called on a manager's worker thread with the playlist as it was before expansion. */
  static void onPlaylistExpanded(final Playlist old) {
    new Handler(Looper.getMainLooper()).post(() -> {
      AudioService service = instance;
      if (service != null && old != null && old.isSamePlaylist(service.playlist)) {
        // Makes the next PLAY with this id reload the playlist (see play()).
        service.playlistStale = true;
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcasts = LocalBroadcastManager.getInstance(this);
    // From Android O on, notifications need a channel before startForeground can post one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel),
              NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters loadFailed if a PLAY is still waiting.
    clearPending();
    release();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or action matches no case, since each comparison calls equals on the constant.
    String action = intent == null ? null : intent.getAction();
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      // Pause acts only while Playing; during Preparing it is ignored.
      if (state == State.Playing) {
        player.pause();
        setState(State.Paused);
      }
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null) {
        // previous()'s result is not checked: the current track is replayed even when the index
        // did not move.
        playlist.previous();
        playCurrent();
      }
    } else if (getNextAction().equals(action)) {
      // next(MANUAL) is false when there is no further track, and then nothing changes.
      if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
        playCurrent();
      }
    }
    // The service is not restarted after the system kills it.
    return START_NOT_STICKY;
  }

  /**
   * Resumes the paused current track or plays the one at TRACK_INDEX (-1: the current one). A
   * PLAY for a playlist id not held here waits for it: it sends the playlist's load intent and
   * plays once onPlaylistLoaded brings that playlist.
   */
  private void play(Intent intent) {
    int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
    String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
    // The request waits when no playlist is held, when the held one is stale, or when the ids
    // differ, e.g. holding "a.B" and asked for "a.C".
    if (id != null && (playlist == null || playlistStale || !id.equals(playlist.id))) {
      // Ends any earlier wait first, so its receiver is unregistered before this one registers.
      clearPending();
      pendingId = id;
      pendingIndex = index;
      pendingTitle = intent.getStringExtra(P + "extra.TITLE");
      // Shows the requested title at once while the playlist loads.
      setNowPlayingText(pendingTitle);
      String prefix = intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX");
      if (prefix != null) {
        // The failure actions are built from the manager's prefix; without one, only a cancelled
        // load intent ends the wait here.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(loadFailed, filter);
      }
      PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
      try {
        if (load != null) {
          load.send();
        }
      } catch (PendingIntent.CanceledException e) {
        clearPending();
        fail(pendingTitle);
      }
      // Playback starts later, in onPlaylistLoaded.
      return;
    }
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // With no current track (-1), playback starts at index 0.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    // Only the paused current track resumes where it left off; any other index is prepared afresh.
    if (state == State.Paused && playlist.isCurrentIndex(index)) {
      player.start();
      setState(State.Playing);
      return;
    }
    playlist.setCurrentIndex(index);
    playCurrent();
  }

  private void clearPending() {
    if (pendingId != null) {
      broadcasts.unregisterReceiver(loadFailed);
    }
    pendingId = null;
  }

  private void playCurrent() {
    // Frees the previous player, so at most one exists.
    release();
    AudioItem item = playlist == null ? null : playlist.getCurrentItem();
    if (item == null) {
      setState(State.Stopped);
      return;
    }
    currentItem = item;
    nowPlayingText = item.title;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(
            folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // MediaPlayer holds its own reference after setDataSource, so the descriptor can be closed
        // here.
        fd.close();
      } else {
        player.setDataSource(item.uri);
      }
      broadcast(new Intent(P + "broadcast.TRACK_CHANGED")
          .putExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
      setState(State.Preparing);
      // Returns at once; onPrepared or onError follows on the main thread.
      player.prepareAsync();
    } catch (Exception e) {
      e.printStackTrace();
      fail(item.title);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Every track prepared while resume is enabled starts at resumePosition, since nothing here
    // resets it.
    if (resumeEnabled && resumePosition > 0) {
      mp.seekTo(resumePosition);
    }
    mp.start();
    setState(State.Playing);
  }

  /** Plays on as the repeat and shuffle modes say, or stops after the last track. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // When next(AUTOMATIC) is false, stop() also ends the service.
    if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      playCurrent();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail(currentItem == null ? null : currentItem.title);
    // True marks the error as handled, so MediaPlayer does not call onCompletion after it.
    return true;
  }

  private void stop() {
    release();
    setState(State.Stopped);
    // Only stop() ends the service; fail() leaves it running.
    stopSelf();
  }

  /** Stopped goes first and ERROR last, so the message stays on the screens. */
  private void fail(String title) {
    release();
    setState(State.Stopped);
    broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
        getString(R.string.unable_to_play, title == null ? "" : title)));
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
    // Clearing currentItem makes hasCurrentTrack and isStreaming false until the next track.
    currentItem = null;
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      // Mirrors the state into the playlist, so code reading the playlist sees it too.
      playlist.playerState = newState;
    }
    if (newState == State.Playing) {
      // Called on each move to Playing, which refreshes the notification with nowPlayingText.
      startForeground(R.id.audio_player_notification, buildNotification());
    } else {
      // Stopped removes the notification; Paused and Preparing leave it showing.
      stopForeground(newState == State.Stopped);
    }
    broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
        .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
  }

  /** Its tap reopens the playlist's screen, whose class name is the playlist id. */
  private Notification buildNotification() {
    // Needs a held playlist; setState(Playing) only follows playCurrent, which requires one.
    Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    return builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
        .setContentTitle(nowPlayingText)
        .setContentText(getString(R.string.app_name))
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(true)
        .build();
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
        .putExtra(P + "extra.NOW_PLAYING_TEXT", text));
  }

  private void broadcast(Intent intent) {
    broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Installs the playlist as it is: its current index stays and playback goes on. */
  public void setPlaylist(Playlist newPlaylist) {
    // Null is ignored; a new playlist clears the stale mark.
    if (newPlaylist != null) {
      playlist = newPlaylist;
      playlistStale = false;
    }
  }

  void setResumeEnabled(boolean enabled) {
    resumeEnabled = enabled;
  }

  public State getState() {
    return state;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  /** Also true while the track is being prepared. */
  public boolean isPlaying() {
    return state == State.Playing || state == State.Preparing;
  }

  public boolean isStreaming() {
    // True for any non-asset uri, remote files as well as live streams.
    return currentItem != null && !currentItem.isAsset();
  }

  public boolean hasCurrentTrack() {
    return currentItem != null;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /**
   * -1 until the track is prepared.
   */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    // Live streams cannot seek, and POSITION_CHANGED is sent only after a real seek.
    if (prepared && !currentItem.type.isLiveStream()) {
      player.seekTo(position);
      broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // With no playlist or no mode set, repeat is OFF.
    return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
        : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * These action strings are the ones onStartCommand compares against.
   */
  public String getPlayAction() {
    return P + "audio.action.PLAY";
  }

  public String getPauseAction() {
    return P + "audio.action.PAUSE";
  }

  public String getStopAction() {
    return P + "audio.action.STOP";
  }

  public String getPreviousAction() {
    return P + "audio.action.PREVIOUS";
  }

  public String getNextAction() {
    return P + "audio.action.NEXT";
  }
}
