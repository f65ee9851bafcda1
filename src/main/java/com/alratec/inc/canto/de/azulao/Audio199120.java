/*
 * Shows a track list and drives its playback through a bound AudioService: transport buttons,
 * shuffle and repeat modes, a track-info dialog, ringtone and alarm assignment, sharing, and cache
 * commands. The playlist is built in one of two ways. It is built directly from string-array
 * resources, or, when it is expandable, it is loaded, expanded and saved by
 * Audio199120_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers three receivers, and
 * onStop unbinds them and saves an expandable playlist. The activity's `playlist` and the
 * service's copy are kept in step by onServiceConnected, syncServicePlaylist and the playlist
 * broadcasts, and most controls check isPlaylistPlaying() before sending actions to the service.
 */
package com.alratec.inc.canto.de.azulao;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that also acts as the click listener for its transport buttons and as the item-click
 * and context-menu listener passed to PlaylistAdapter, so list rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio199120 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {

  private static boolean enabled = true;

  private static AndromoActivity.ParentActivityHelper activityHelper = new AndromoActivity.ParentActivityHelper();


  @Override
  protected boolean isParentReachable() {
    // Delegates to the static helper shared by all instances of this activity, passing the fixed
    // key "material" unchanged.
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray ()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics () {
    // The localized activity title doubles as the analytics label, so renaming the string resource
    // changes what is reported.
    return this.getString(R.string.Audio199120_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics () {
    return "Audio";
  }

  @Override
  protected void setContentView ()
  {
    // The audio_main layout must contain a RecyclerView with id recycler, because onCreate uses it
    // without a null check. The music_controls stub, seekbar and text views are optional, and
    // every lookup of those is null-checked.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor () {
    return false;
  }

  @Override
  protected boolean isDetailActivity ()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled () {
    return true;
  }

  /**
   * Set in onCreate and used by onStart and onStop to register and unregister the three receivers,
   * so it has to exist before the first onStart.
   */
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must run before onStart, which registers receivers through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio199120_activity_title);

    // The controls are inflated from a stub. With setInflatedId(View.NO_ID), the inflated root
    // keeps the id given in its own layout, which onToolbarSwatchReady later looks up as
    // R.id.music_controls.
    ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.music_controls);
      playerStub.setInflatedId(View.NO_ID);
      View controlsView = playerStub.inflate();
      if (controlsView == null) {
        playerStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because setPlayingState toggles their visibility later.
    // Prev, next, shuffle and repeat only need their listener wired here.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip re-measuring when adapter contents change. The
    // activity calls notifyDataSetChanged often, after each state broadcast and cache sync.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the label resource as not yet resolved. It is resolved once and then used by the
    // share fallbacks that build "listening to <app label>".
    if (appLabelRes == -1) {
      appLabelRes = AppLabel.getLabelRes(this);
    }

    boolean restoringTrackInfo;

    // A restored pending track-info request counts as restoring track info, so the cached playlist
    // is reloaded with no age limit instead of the 24-hour limit.
    if (savedInstanceState != null) {
      // Restores everything onSaveInstanceState wrote, using the same keys. A missing scroll key
      // falls back to 0, and a missing pending item leaves pendingItem null.
      restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Re-displays the saved status line. setTrackTitle also stores the text back into
      // statusText, so a second rotation keeps it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_ON_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // The auto-play request is read only on a fresh start, so a rotation doesn't start the track
    // again. -1 means no request. Whichever of updatePlaylistAdapter or onServiceConnected sees
    // both a playlist and a service first consumes it and resets it to -1.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The notification flag is read here, but its value is not kept.
      intent.getBooleanExtra("fromNotification", false);
    }

    // With this false and no autoPlayTrack, neither updatePlaylistAdapter nor onServiceConnected
    // starts track 0 on its own.
    playFirstOnConnect = false;

    // When the manager is already loading or expanding, the activity doesn't start a second
    // request. It waits for the manager's broadcast instead.
    if (!Audio199120_PlaylistManager.isLoadingOrExpanding(this)) {
      /*
       * If the playlist can be expanded, load it through the playlist manager.
       */
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio199120_track_types, R.array.Audio199120_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        if (!showingTrackInfo && !restoringTrackInfo) {
          // A cached playlist older than this limit (86,400,000 ms) is handled by the manager
          // according to this age limit. 0 is passed while track info is open or being restored.
          maxAge = MILLISECS_IN_24_HOURS;
        }
        loadPlaylist(maxAge);
      }
      else {
        /*
         * Build the playlist directly from the string arrays.
         */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio199120/playlist_673196_633959_199120";
        builder = builder.addTracks(this, R.array.Audio199120_track_files,
                        R.array.Audio199120_track_titles,
                        R.array.Audio199120_track_descriptions,
                        R.array.Audio199120_track_types);
        // Shuffle and repeat come from the player preferences file, so the modes chosen in an
        // earlier session apply to the newly built list.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this activity's fully qualified class name. startPlaylistExpand uses the same
        // id, so both ways of building the playlist produce playlists that carry the same
        // identity.
        builder.id = this.getClass().getName();
        playlist = builder.build();
        updatePlaylistAdapter();
      }
    }
    else {
      // On a fresh start the expandability flags are computed here. After a restore, the values
      // saved in the bundle are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio199120_track_types, R.array.Audio199120_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If an expansion is running, the refresh action shows its progress view. If the menu isn't
      // built yet, showRefreshAction sets a flag so the view appears once the menu exists.
      if (Audio199120_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    /*
     * Makes the hardware volume buttons control the music stream.
     */
    this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

    // Loads the content ad into its container. onDelayedAdLoad repeats the same call later.
    AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout) );

    Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyTheme to take its colors from the toolbar theme instead of a palette color.
    applyTheme(-1);
  }

  /**
   * Picks the active tint and derives the inactive tint from it. A color of -1 (opaque white,
   * 0xFFFFFFFF) is the sentinel meaning "resolve from the toolbar_theme attribute", so opaque
   * white itself can't be applied. If the theme attribute resolves to 0, both tints stay at their
   * current values, initially 0xdfffffff.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      activeColor = color;
    }
    // The inactive color starts equal to the active one, so it still has a value when no toolbar
    // theme exists and the derivation below is skipped.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    ImageView playButtonView = (ImageView) findViewById(R.id.play);
    if (playButtonView != null) {
      playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
    if (pauseButtonView != null) {
      pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
    if (prevButtonView != null) {
      prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButtonView = (ImageView) findViewById(R.id.next);
    if (nextButtonView != null) {
      nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
    // updateRepeatIndicator switch them to the active tint when a mode is on.
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int darkVibrantColor) {
    // -1 means no palette swatch is available. The controls' background is changed only when a
    // real swatch arrives. The dark vibrant color is passed on, and -1 again means "use the
    // theme".
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyTheme(darkVibrantColor);
  }

  private static String getEventName ()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is being handed across a configuration change. onPause resets the
    // flag to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reads the player type from the podcast preferences each time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType( this );
    // serviceBinding covers the time between bindService and onServiceConnected, so a quick second
    // onStart doesn't bind twice. onStop clears both flags after unbinding.
    if ( !serviceBound && !serviceBinding ) {
      serviceBinding = true;
      Intent playIntent = new Intent( "com.alratec.inc.canto.de.azulao.audio.action.START", null,
                                      this, AudioService.class );

      // Player type 0 is sent with the bind intent. The same value is sent by the play button and
      // by the download-then-play intent.
      playIntent.putExtra( "com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0 );
      bindService( playIntent, audioConnection, BIND_AUTO_CREATE );
    }

    // Each receiver is created and registered only while its field is null. onStop unregisters
    // each one and sets it to null, which keeps register and unregister calls in pairs across
    // start/stop cycles.
    if ( audioReceiver == null ) {
      IntentFilter filter =
              new IntentFilter( "com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED" );

      filter.addAction( "com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      audioReceiver = new AudioServiceReceiver();
      if ( audioReceiver != null ) {
        broadcastManager.registerReceiver( audioReceiver, filter );
      }
    }

    if ( ringtoneReceiver == null ) {
      IntentFilter filter =
              new IntentFilter(
                      "com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_SET" );

      filter.addAction( "com.alratec.inc.canto.de.azulao.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null ) {
        broadcastManager.registerReceiver( ringtoneReceiver, filter );
      }
    }

    // The manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts all go to
    // PlaylistManagerReceiver, which checks the action string to branch.
    if ( playlistManagerReceiver == null ) {
      IntentFilter filter =
              new IntentFilter(
                      "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_LOADED" );

      filter.addAction( "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null ) {
        broadcastManager.registerReceiver( playlistManagerReceiver, filter );
      }
    }

    // Draws the playback controls from whatever service reference is held now. onServiceConnected
    // redraws them once the binding completes.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist needs re-syncing with the manager when the user returns. The
    // manager's status decides what to do: EXPANDED starts a new expansion, SAVED reloads with the
    // 24-hour limit, and any other status does nothing.
    if ( playlistExpandable ) {
      AdHelper.refresh();

      PlaylistStatus status =
              Audio199120_PlaylistManager.getStatus( this );

      if ( status == PlaylistStatus.EXPANDED ) {
        startPlaylistExpand();
        return;
      }
      if ( status == PlaylistStatus.SAVED ) {
        loadPlaylist( MILLISECS_IN_24_HOURS );
      }
    }
  }

  @Override
  protected void onResume ()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list's scroll position and current track while the activity can still be read.
    // updatePlaylistAdapter reads the position back from the same preferences.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
  }

  @Override
  protected void onStop() {
    super.onStop();

    // No save is started while the manager is saving or expanding. An expansion started by
    // startPlaylistExpand asks the manager to save afterwards anyway.
    if ( playlistExpandable && !Audio199120_PlaylistManager.isSavingOrExpanding( this ) ) {
      savePlaylist();
    }

    // The cache sync task reads the bound services and the playlist. It is cancelled here, before
    // the service references stop being valid.
    if ( cacheSyncTask != null ) {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }

    // Unbinding is also done while a bind is still pending (serviceBinding), so a connection
    // requested earlier doesn't outlive the visible activity.
    if ( serviceBound || serviceBinding ) {
      unbindService( audioConnection );
      serviceBound = false;
      serviceBinding = false;
    }

    if ( audioReceiver != null ) {
      broadcastManager.unregisterReceiver( audioReceiver );
      audioReceiver = null;
    }

    if ( ringtoneReceiver != null ) {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }

    if ( playlistManagerReceiver != null ) {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }

    // The cached title and seek-bar views are dropped so they are looked up again after the next
    // start. progressUpdater stops rescheduling itself once seekBar is null.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancels an unfinished metadata fetch and drops the pending item, so a late callback has
    // nothing left to display.
    if ( infoTask != null ) {
      infoTask.cancel( true );
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState( Bundle savedInstanceState ) {
    super.onSaveInstanceState( savedInstanceState );

    // The pending item is written only when a fetch is in progress. onCreate treats its presence
    // as a request to keep restoring track info.
    if ( pendingItem != null ) {
      savedInstanceState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
    }
    savedInstanceState.putString( LAST_BAD_HTML_KEY, lastBadHtml );

    savedInstanceState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
    // The dialog's scroll offset is read from the live view only while the info dialog is up.
    // Otherwise the key is absent, and onCreate reads its default of 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
              trackInfoView.findViewById(
                      R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }

    savedInstanceState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle);
    savedInstanceState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    savedInstanceState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    savedInstanceState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear);
    savedInstanceState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    savedInstanceState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    savedInstanceState.putBoolean( START_PROGRESS_ON_READY_KEY, startProgressOnReady );
    savedInstanceState.putBoolean( NEED_REFRESH_ACTION_KEY, needRefreshAction );
    savedInstanceState.putBoolean( PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable );

    savedInstanceState.putString( STATUS_TEXT_KEY, statusText );
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState( savedInstanceState );
  }

  /**
   * Starts a playlist expansion in the manager service. An empty playlist carrying the same path,
   * id and modes as the one built in onCreate is registered with the manager before the intent is
   * sent. The intent carries the four track array resource ids, the file name, and a request to
   * save after expanding. The spinner in the refresh action stays up until PLAYLIST_EXPANDED or
   * ERROR_EXPANDING arrives.
   */
  private void startPlaylistExpand() {
    Intent playlistIntent =
            new Intent(
                    "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio199120_PlaylistManager.class );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
    builder.path = "Audio199120/playlist_673196_633959_199120";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Audio199120_PlaylistManager.setCurrentPlaylist( builder.build() );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Audio199120_track_files );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Audio199120_track_titles );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             R.array.Audio199120_track_descriptions );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             R.array.Audio199120_track_types );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                             Audio199120_PLAYLIST_FILENAME );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( playlistIntent );

    showRefreshAction();
  }

  /**
   * Installs or updates the list adapter and may start a track. The first call creates a
   * PlaylistAdapter, and later calls swap its playlist in place. The scroll position saved by
   * savePlaylistState ("listIndex", default 0) is then restored. Playback decisions below run only
   * when both a playlist and a bound service exist.
   */
  private void updatePlaylistAdapter () {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
              this, playlist,
              R.layout.audio_list_row_audio199120));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = this.getPreferences( Context.MODE_PRIVATE );
    if ( preferences != null ) {
      int scrollPosition = preferences.getInt( "listIndex", 0 );

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollPosition);
      }
    }
    if ( playlist == null || audioService == null ) {
      return;
    }

    // A requested track starts when the service is stopped, or when it is paused on a different
    // playlist. For example, AutoPlayTrack=3 with the service paused on this same playlist plays
    // nothing. Either way the request is consumed and reset to -1.
    if ( autoPlayTrack >= 0 ) {
      boolean playlistLoaded = playlist.isSamePlaylist( audioService.getPlaylist() );

      if ( audioService.isStopped() ||
           (audioService.isPaused() &&
            !playlistLoaded) ) {
        playTrack( autoPlayTrack );
      }
      autoPlayTrack = -1;
    }
    else {
      // Without an auto-play request, track 0 starts only if playFirstOnConnect was set, under the
      // same stopped-or-paused-elsewhere rule.
      if ( !playFirstOnConnect ) {
        return;
      }
      boolean playlistLoaded = playlist.isSamePlaylist( audioService.getPlaylist() );

      if ( audioService.isStopped() ||
           (audioService.isPaused() &&
            !playlistLoaded) ) {
        playTrack( 0 );
      }
    }
    playFirstOnConnect = false;
  }

  @Override
  public final void onItemClick(int selectedIndex)
  {
    // A negative index (no adapter position) is ignored.
    if ( selectedIndex < 0 ) {
      return;
    }

    playTrack( selectedIndex );

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Starts a track by index through the service. The local playlist's current index moves first,
   * and the item is looked up through the adapter, so the index must be valid for the adapter's
   * list. Nothing is sent without a service reference. The service gets this playlist with resume
   * turned off and position 0, so playback begins at the start of the track.
   */
  private void playTrack( int trackIndex )
  {
    if ( playlist != null ) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = (adapter != null) ? adapter.getItem( trackIndex ) : null;

    if ( trackItem != null && audioService != null ) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setResumeEnabled(false);

      Intent playIntent =
              new Intent( audioService.getPlayAction(), null,
                          this, audioService.getClass() );
      playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", trackIndex);
      startService( playIntent );
      // Dropping the cached title view makes the next setTrackTitle look the view up again.
      trackTitleView = null;
      // If the service reference exists but the binding was lost, the service is bound again and
      // the UI refresh is left to onServiceConnected.
      if ( !serviceBound ) {
        serviceBinding = true;
        bindService( playIntent, audioConnection, BIND_AUTO_CREATE );
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * A named private preferences file holds the shuffle and repeat modes. The list position is kept
   * elsewhere, in getPreferences, whose file is tied to this activity's class name.
   */
  private SharedPreferences getPlayerPreferences ()
  {
    return this.getSharedPreferences(
            "com.alratec.inc.canto.de.azulao.AudioActivity",
            Context.MODE_PRIVATE );
  }

  /**
   * Applies a repeat mode to the service, the local playlist and the indicator, then persists its
   * enum name with a synchronous commit. The toast appears only for a non-empty message. Menu
   * selections pass null, and the repeat button passes text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
       audioService.setRepeatMode( repeatMode );
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences playerState = this.getPlayerPreferences();
    if (playerState != null) {
        SharedPreferences.Editor editor = playerState.edit();
        if (editor != null) {
          editor.putString( REPEAT_MODE_PREF_KEY,
                            repeatMode.name() );
          editor.commit();
        }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast( toastMsg );
    }
  }

  /**
   * Applies a shuffle mode to both playlists and persists it. The local playlist is reshuffled
   * first. The service's copy is reshuffled only if there is no local playlist or its order now
   * differs from the local one. When both fields point at the same object, as after
   * onServiceConnected adopts the service's list, hasSameOrder holds and the list isn't shuffled
   * twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                              String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) ||
                !servicePlaylist.hasSameOrder(playlist) ) {
            servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences playerState = this.getPlayerPreferences();
    if (playerState != null) {
        SharedPreferences.Editor editor = playerState.edit();
        if (editor != null) {
          editor.putString( PLAYLIST_MODE_PREF_KEY,
                            shuffleMode.name() );
          editor.commit();
        }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast( toastMsg );
    }
  }

  private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

  private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

  /**
   * Reads the repeat mode stored by setRepeatMode, defaulting to OFF. Enum.valueOf never returns
   * null, and it throws IllegalArgumentException for an unknown stored name. So the fallbacks
   * below apply only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode () {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences playerState = this.getPlayerPreferences();
    if (playerState != null) {
      String repeatModePref = playerState.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode. The default is SEQUENTIAL, and a stored name that isn't a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode () {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences playerState = this.getPlayerPreferences();
    if (playerState != null) {
      String shuffleModePref =
              playerState.getString(
                      PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModePref);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Records the list position and current track in the activity's private preferences. When no row
   * is completely visible, for example an empty list or one row taller than the screen, the -1
   * from the layout manager is stored as 0. The player state and current index are written only
   * when a playlist exists. The commit is synchronous.
   */
  private void savePlaylistState() {
    if (layoutManager == null) {
      return;
    }
    int firstVisible =
            layoutManager.findFirstCompletelyVisibleItemPosition();

    if ( firstVisible == -1 ) {
      firstVisible = 0;
    }
    SharedPreferences preferences = this.getPreferences( Context.MODE_PRIVATE );
    if ( preferences != null ) {
      SharedPreferences.Editor editor = preferences.edit();

      if ( editor != null ) {
        editor.putInt( "listIndex", firstVisible );
        if (playlist != null) {
          editor.putString( "playerState", playlist.playerState.name() );
          editor.putInt( "currentTrack", playlist.getCurrentIndex() );
        }
        editor.commit();
      }
    }
  }

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is computed in int, which stays well below
   * Integer.MAX_VALUE.
   */
  private static final long MILLISECS_IN_24_HOURS = 24*60*60*1000;

  @Override
  public boolean onCreateOptionsMenu ( Menu menu )
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate( R.menu.audio_list_options_menu, menu );
    MenuItem menuItem;

    // The share item is promoted to an always-visible toolbar action with its own icon when
    // sharing is enabled, and removed from the menu otherwise.
    if (shareMenuEnabled) {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem( R.id.share );
    }
    // The refresh item is kept, and remembered in refreshItem, only for expandable playlists. If
    // showRefreshAction ran before the menu existed, startProgressOnReady is true, and the
    // progress view is expanded now.
    if ( needRefreshAction ) {
      refreshItem = menu.findItem( R.id.refresh );

      if ( startProgressOnReady ) {
        showRefreshAction();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem( R.id.refresh );
    }
    return super.onCreateOptionsMenu( mi, menu, false );
  }

  /**
   * Marks the submenu entries that match the stored modes each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu){
    MenuItem originalMenuItem;
    SubMenu subMenu;

    originalMenuItem = menu.findItem( R.id.shuffle_mode );
    subMenu = ( originalMenuItem != null ) ? originalMenuItem.getSubMenu() : null;
    if ( subMenu != null ) {
      MenuItem menuItem =
              subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                     R.id.shuffle_mode_off : R.id.shuffle_mode_on );
      if ( menuItem != null ) {
        menuItem.setChecked( true );
      }
    }
    originalMenuItem = menu.findItem( R.id.repeat_mode );
    subMenu = ( originalMenuItem != null ) ? originalMenuItem.getSubMenu() : null;
    if ( subMenu != null ) {
      int checkMenuItemId = R.id.repeat_mode_off;
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch ( repeatMode ) {
        case ONE_TRACK:
          checkMenuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkMenuItemId = R.id.repeat_mode_all;
          break;
        default:
          break;
      }
      MenuItem menuItem = subMenu.findItem( checkMenuItemId );
      if ( menuItem != null ) {
        menuItem.setChecked( true );
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected ( MenuItem item ) {
    boolean handled = false;

    switch ( item.getItemId() ) {
      case R.id.goto_current_track:
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the expansion replaces the playlist.
        // updatePlaylistAdapter restores it when PLAYLIST_EXPANDED arrives.
        savePlaylistState();
        startPlaylistExpand();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      // The repeat entries count as handled only when a playlist is loaded. Without one, the
      // selection is passed to the superclass.
      case R.id.repeat_mode_all:
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
          handled = true;
        }
        break;
      // Share text comes from three sources in order. First is the service's now-playing text,
      // skipped when it equals the "no track" placeholder, followed by the current item's link.
      // Second is the local playlist's current item. Last is a "listening to <app label>"
      // fallback. For example, a title "Song A" with a linked item gives the formatted title, a
      // space, then the item's URI.
      case R.id.share:
        /*
         * Share the "now playing" text, with extra information when available.
         */
        String nowPlaying = "";
        if ( audioService != null &&
             audioService.hasCurrentTrack() ) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals( getString( R.string.no_track ) )) {
            nowPlaying = getString( R.string.listening_to, trackTitle );
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.hasLink()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += trackItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppLabel.getLabel( this, appLabelRes));
        }
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity( shareIntent );
        handled = true;
        break;
      // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs for
      // them.
      case R.id.shuffle_mode_off:
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        break;
      case R.id.stop:
        if ( audioService != null ) {
          startService( new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass() ));
        }
        handled = true;
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected( item );
  }

  /**
   * True when a service reference exists and the service holds this same playlist. It says nothing
   * about whether audio is actually playing. Several controls use it to choose between a service
   * action and a local-only change.
   */
  private boolean isPlaylistPlaying () {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds a row's context menu. The group id encodes the action and the item id carries the row
   * index, and onContextItemSelected decodes both. Groups used here: 6 track info, 1 ringtone
   * (only on devices with a phone radio), 2 notification sound, 3 alarm sound, 4 share. An invalid
   * index or a missing playlist leaves the menu empty.
   */
  @Override
  public final void onCreateItemContextMenu (
          ContextMenu contextMenu, int selectedIndex)
  {
    if ( playlist != null &&
         playlist.isValidIndex( selectedIndex ) ) {
      AudioItem item = playlist.getItem(selectedIndex);
      if ( item != null ) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(
                6, selectedIndex, 0,
                R.string.audio_context_menu_track_info );
      }
      else {
        contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(
                1, selectedIndex, 0,
                R.string.audio_context_menu_ringtone );
      }
      if (notificationEnabled) {
        contextMenu.add(
                2, selectedIndex, 0,
                R.string.audio_context_menu_notification_sound );
      }
      if (alarmEnabled) {
        contextMenu.add(
                3, selectedIndex, 0,
                R.string.audio_context_menu_alarm_sound );
      }
      if (shareEnabled) {
        contextMenu.add(
                4, selectedIndex, 0,
                R.string.audio_context_menu_share );
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The row index travels as the menu item id. -1 means the item wasn't built by
    // onCreateItemContextMenu, so it goes to the superclass.
    int selectedIndex = menuItem.getItemId();

    if ( selectedIndex == -1 ) {
      return super.onContextItemSelected( menuItem );
    }

    int groupId = menuItem.getGroupId();

    switch ( groupId ) {
      // Track info doesn't load anything here. It stores the item and opens the progress dialog,
      // and onPrepareDialog starts the actual fetch.
      case 6:
        if ( playlist != null ) {
          AudioItem item = playlist.getItem(selectedIndex);
          if ( item != null ) {
            item.type.isLiveStream();
            pendingItem = item;
            showDialog( GET_TRACK_INFO_PROGRESS_DIALOG );
          }
        }
        break;
      // Groups 1–3 reuse the group id as the request code for handleSetPermission, for the
      // storage-permission request, and for the write-settings detour. When writing system
      // settings isn't allowed yet, the user is sent to grant it first.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleSetPermission(1, selectedIndex);
            break;
          }
          showWriteSettingsDialog(1, selectedIndex);
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            handleSetPermission(2, selectedIndex);
            break;
          }
          showWriteSettingsDialog(2, selectedIndex);
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            handleSetPermission(3, selectedIndex);
            break;
          }
          showWriteSettingsDialog(3, selectedIndex);
        }
        break;
      // Shares one row's text, built by buildNowPlayingText. A missing item or playlist gives an
      // error toast and no share intent.
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
              String shareMsg = buildNowPlayingText(item);
              if (shareMsg.length() == 0) {
                shareMsg = getString(R.string.listening_to, AppLabel.getLabel( this, appLabelRes));
              }
              shareIntent = new Intent( Intent.ACTION_SEND );
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download-then-play. A play intent for this row is wrapped in a PendingIntent and handed to
      // the cache service, which fires it once the file is cached. Live streams and local items
      // are skipped. Each PendingIntent gets its own code from RequestCodes.next(), because
      // PendingIntents with equal intents and the same request code would be matched to the same
      // instance. A second PendingIntent that reloads the saved playlist travels inside the play
      // intent.
      case 11:
        // Download the track and play it once it is cached.
        if (playlist != null) {
          AudioItem item = playlist.getItem(selectedIndex);

          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            int playRequestCode = RequestCodes.next();
            Intent newTrackIntent = new Intent("com.alratec.inc.canto.de.azulao.audio.action.PLAY", null, this, AudioService.class);

            newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", selectedIndex);
            newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_ID", playlist.id);
            }
            newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio199120_PlaylistManager.getActionPrefix());
            if (item.title != null && !item.title.isEmpty()) {
              newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TITLE", item.title);
            }
            Intent loadPlaylistIntent =
                    Audio199120_PlaylistManager.createLoadIntent( this,
                                                               Audio199120_PLAYLIST_FILENAME );
            newTrackIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 ) );
            PendingIntent newTrackPending =
                    PendingIntent.getService(this, playRequestCode, newTrackIntent, 0);
            if (newTrackPending != null) {
              // With a bound cache service the download is requested directly. Otherwise
              // AudioCacheService is started with a DOWNLOAD action carrying the same URI and
              // autoplay intent.
              if (cacheService != null) {
                cacheService.downloadFile(item.uri, false, true, newTrackPending);
              }
              else {
                Intent startIntent =
                        new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", item.uri);
                startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", true);
                startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY_INTENT", newTrackPending);
                startService(startIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only. Same path as group 11 but with autoplay false and no play intent.
      case 12:
        // Download the track without playing it.
        if (playlist != null) {
          AudioItem item = playlist.getItem(selectedIndex);

          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item.uri);
            }
            else {
              Intent startIntent =
                      new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
              startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", item.uri);
              startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", false);
              startService(startIntent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service. Without one this group does nothing.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(selectedIndex);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
        playTrack(selectedIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(selectedIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when this row is the current track of the playlist the service
      // holds. Resume is turned off first, so a later play starts from the beginning of the track.
      case 16:
        if ( audioService != null &&
             playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist()) &&
             playlist.isCurrentIndex( selectedIndex ) ) {
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(false);
          startService( new Intent(
                  audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ( audioService != null &&
             playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist()) &&
             playlist.isCurrentIndex( selectedIndex ) ) {
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(false);
          startService( new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets a row's progress to 0. If the row is playing, the service seeks to 0 and the cached
      // progress is cleared. Otherwise only the cached progress is cleared, which needs a bound
      // cache service. The list is redrawn only when something changed.
      case 18:
        if ( audioService != null && playlist != null ) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo( 0 );
            if ( cacheService != null ) {
              cacheService.setProgress(playlist.getUri(selectedIndex), 0);
            }
            changed = true;
          }
          else if ( cacheService != null ) {
            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, directly through the bound cache service or by starting it with a
      // DELETE action.
      case 19:
        if ( playlist != null ) {
          AudioItem item = playlist.getItem(selectedIndex);

          if (item != null) {
            if ( cacheService != null ) {
              cacheService.deleteCachedFile(item.uri);
            }
            else {
              Intent startIntent =
                      new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DELETE", null,
                                 getApplicationContext(), AudioCacheService.class);
              startIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", item.uri);
              startService(startIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected( menuItem );
    }
    return true;
  }

  /**
   * Runs a ringtone, notification or alarm request (codes 1–3) once external-storage write
   * permission exists. The code and row are stored first so they survive the asynchronous
   * permission flow. Without the permission, a rationale dialog or a direct request is shown and
   * the method returns, and onRequestPermissionsResult finishes the job. With the permission, the
   * code is mapped to a RingtoneManager type and the pending values are cleared to -1.
   */
  private void handleSetPermission (int requestCode, int selectedIndex) {
    pendingRequestCode = requestCode;
    pendingItemId = selectedIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking again.
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    // Accepting repeats the permission request using the stored code. Declining,
                    // any other button, or cancelling clears the pending request, so a later
                    // result finds -1.
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio199120.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface dialog) {

                    pendingRequestCode = -1;
                    pendingItemId = -1;
                  }
                });
      } else {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
      }
      return;
    }
    switch (requestCode) {
      case 1:
        setRingtone( selectedIndex, RingtoneManager.TYPE_RINGTONE );
        break;
      case 2:
        setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone( selectedIndex, RingtoneManager.TYPE_ALARM );
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  /**
   * One listener handles both buttons and branches on the `which` value it receives. Back or
   * touching outside goes to the cancel listener instead.
   */
  private void showPermissionDialog (String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

    builder
            .setMessage( message )
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Request codes 1–3 map to ringtone, notification and alarm, and use the row stored in
   * pendingItemId. An empty grantResults array, which happens when the request is interrupted,
   * sets nothing. The pending values are cleared afterwards for every request code, including ones
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone( pendingItemId, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone( pendingItemId, RingtoneManager.TYPE_ALARM );
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
    }

    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  /**
   * Stores the pending request, then offers to open the system screen where this package can be
   * allowed to change system settings. That screen is launched with request code 50, which
   * onActivityResult recognises.
   */
  private void showWriteSettingsDialog(int requestCode, int selectedIndex) {
    pendingRequestCode = requestCode;
    pendingItemId = selectedIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.alratec.inc.canto.de.azulao"));
                    Audio199120.this.startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingItemId = -1;
              }
            });
  }

  /**
   * Before API 23 (Marshmallow) the permission to write settings was granted at install time, so
   * true is returned without asking.
   */
  private boolean canWriteSettings () {
    boolean ret = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ret = Settings.System.canWrite(this);
    }
    return ret;
  }

  /**
   * Shows a finished track-info result without tag data.
   */
  void showTrackInfo(final AudioItem item, final PlaylistItemInfo metadata) {
    showTrackInfo(item, metadata, null);
  }

  /**
   * Clears the fetch state at once, then posts the dialog work to the handler. The progress dialog
   * is removed before the info dialog is shown, and the scroll offset resets to 0 for the new
   * content.
   */
  private void showTrackInfo(final AudioItem item, final PlaylistItemInfo metadata, final AudioMetadata tags) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
          setTrackInfo(item, metadata, tags);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the fields the info dialog reads. Stream metadata counts only when it isn't null and
   * isn't the same reference PlaylistItemInfo.empty() returns. With metadata, a non-empty song
   * title goes under the item title after a blank line. For example, "Radio X" and "Tune" give
   * "Radio X", an empty line, then "Tune". The status block is five lines: online or offline,
   * current and unique listeners, peak, maximum, and bitrate.
   */
  private void setTrackInfo(AudioItem item, PlaylistItemInfo metadata, AudioMetadata tags) {
    if ((metadata != null) && (metadata != PlaylistItemInfo.empty())) {
      final String LINE_SEPARATOR = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle =
                item.title +
                        LINE_SEPARATOR +
                        LINE_SEPARATOR +
                        metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }

      trackInfoShoutcast =
              getString(metadata.status != 0 ?
                      R.string.metadata_status_online :
                      R.string.metadata_status_offline)
                      + LINE_SEPARATOR
                      + getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners),
              Integer.valueOf(metadata.uniqueListeners))
                      + LINE_SEPARATOR
                      + getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))
                      + LINE_SEPARATOR
                      + getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))
                      + LINE_SEPARATOR
                      + getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate));
    }
    else {
      // Without metadata the status text is empty, which hides its section in onPrepareDialog.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year come from the file's tags; without tags those rows are hidden in the
    // info dialog.
    trackInfoArtist = tags != null ? tags.getArtist() : "";
    trackInfoAlbum = tags != null ? tags.getAlbum() : "";
    trackInfoYear = tags != null ? tags.getYear() : "";
    trackInfoDescription = item.description;
  }

  /**
   * False for a null URI and for the URI whose last stream fetch failed. onPrepareDialog then
   * shows empty info for that stream instead of trying the same URI again.
   */
  private boolean isNewHtml(String htmlUrl) {
    return (htmlUrl != null) && !htmlUrl.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg;
    ProgressDialog pd;

    switch (id) {
      case TRACK_INFO_DIALOG:
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView =
                LayoutInflater.from( this ).inflate(
                        R.layout.audio_track_info, null );
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        dlg =
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Leaving the dialog by OK or cancel clears the flag, so a recreated
                            // activity doesn't reopen it.
                            showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {

                            showingTrackInfo = false;
                          }
                        })
                        .create();
        break;

      case GET_TRACK_INFO_PROGRESS_DIALOG:
        pd = new ProgressDialog(this);
        dlg = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog aborts the running fetch and forgets the item. It does
        // this only when a fetch task exists.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        break;

      default:
        dlg = super.onCreateDialog(id);
    }
    return dlg;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills the info dialog from the trackInfo* fields each time it is shown. Artist, album, year,
    // stream status and description each become visible, with heading and divider, only when their
    // text is non-empty. An empty title shows the "no title" string.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackInfoTitleTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.title_text);
          if (trackInfoTitleTV != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackInfoTitleTV.setText(trackInfoTitle);
            }
            else {
              trackInfoTitleTV.setText(getString(R.string.track_has_no_title));
            }
          }
          View trackInfoArtistHeadingV =
                  trackInfoView.findViewById(
                          R.id.artist_heading);

          View trackInfoArtistLineV =
                  trackInfoView.findViewById(
                          R.id.artist_line);

          TextView trackInfoArtistTextTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (trackInfoArtistHeadingV != null) {
              trackInfoArtistHeadingV.setVisibility(View.VISIBLE);
            }
            if (trackInfoArtistLineV != null) {
              trackInfoArtistLineV.setVisibility(View.VISIBLE);
            }
            if (trackInfoArtistTextTV != null) {
              trackInfoArtistTextTV.setText(trackInfoArtist);
              trackInfoArtistTextTV.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (trackInfoArtistHeadingV != null) {
              trackInfoArtistHeadingV.setVisibility(View.GONE);
            }
            if (trackInfoArtistLineV != null) {
              trackInfoArtistLineV.setVisibility(View.GONE);
            }
            if (trackInfoArtistTextTV != null) {
              trackInfoArtistTextTV.setVisibility(View.GONE);
            }
          }
          View trackInfoAlbumHeadingV =
                  trackInfoView.findViewById(
                          R.id.album_heading);

          View trackInfoAlbumLineV =
                  trackInfoView.findViewById(
                          R.id.album_line);

          TextView trackInfoAlbumTextTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (trackInfoAlbumHeadingV != null) {
              trackInfoAlbumHeadingV.setVisibility(View.VISIBLE);
            }
            if (trackInfoAlbumLineV != null) {
              trackInfoAlbumLineV.setVisibility(View.VISIBLE);
            }
            if (trackInfoAlbumTextTV != null) {
              trackInfoAlbumTextTV.setText(trackInfoAlbum);
              trackInfoAlbumTextTV.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (trackInfoAlbumHeadingV != null) {
              trackInfoAlbumHeadingV.setVisibility(View.GONE);
            }
            if (trackInfoAlbumLineV != null) {
              trackInfoAlbumLineV.setVisibility(View.GONE);
            }
            if (trackInfoAlbumTextTV != null) {
              trackInfoAlbumTextTV.setVisibility(View.GONE);
            }
          }
          View trackInfoYearHeadingV =
                  trackInfoView.findViewById(
                          R.id.year_heading);

          View trackInfoYearLineV =
                  trackInfoView.findViewById(
                          R.id.year_line);

          TextView trackInfoYearTextTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (trackInfoYearHeadingV != null) {
              trackInfoYearHeadingV.setVisibility(View.VISIBLE);
            }
            if (trackInfoYearLineV != null) {
              trackInfoYearLineV.setVisibility(View.VISIBLE);
            }
            if (trackInfoYearTextTV != null) {
              trackInfoYearTextTV.setText(trackInfoYear);
              trackInfoYearTextTV.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (trackInfoYearHeadingV != null) {
              trackInfoYearHeadingV.setVisibility(View.GONE);
            }
            if (trackInfoYearLineV != null) {
              trackInfoYearLineV.setVisibility(View.GONE);
            }
            if (trackInfoYearTextTV != null) {
              trackInfoYearTextTV.setVisibility(View.GONE);
            }
          }
          View trackInfoShoutcastHeadingV =
                  trackInfoView.findViewById(
                          R.id.shoutcast_heading);

          View trackInfoShoutcastLineV =
                  trackInfoView.findViewById(
                          R.id.shoutcast_line);

          TextView trackInfoShoutcastTextTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (trackInfoShoutcastHeadingV != null) {
              trackInfoShoutcastHeadingV.setVisibility(View.VISIBLE);
            }
            if (trackInfoShoutcastLineV != null) {
              trackInfoShoutcastLineV.setVisibility(View.VISIBLE);
            }
            if (trackInfoShoutcastTextTV != null) {
              trackInfoShoutcastTextTV.setText(trackInfoShoutcast);
              trackInfoShoutcastTextTV.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (trackInfoShoutcastHeadingV != null) {
              trackInfoShoutcastHeadingV.setVisibility(View.GONE);
            }
            if (trackInfoShoutcastLineV != null) {
              trackInfoShoutcastLineV.setVisibility(View.GONE);
            }
            if (trackInfoShoutcastTextTV != null) {
              trackInfoShoutcastTextTV.setVisibility(View.GONE);
            }
          }
          View trackInfoDescriptionHeadingV =
                  trackInfoView.findViewById(
                          R.id.description_heading);

          View trackInfoDescriptionLineV =
                  trackInfoView.findViewById(
                          R.id.description_line);

          TextView trackInfoDescriptionTextTV =
                  (TextView) trackInfoView.findViewById(
                          R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (trackInfoDescriptionHeadingV != null) {
              trackInfoDescriptionHeadingV.setVisibility(View.VISIBLE);
            }
            if (trackInfoDescriptionLineV != null) {
              trackInfoDescriptionLineV.setVisibility(View.VISIBLE);
            }
            if (trackInfoDescriptionTextTV != null) {
              trackInfoDescriptionTextTV.setText(trackInfoDescription);
              trackInfoDescriptionTextTV.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(
                              R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll offset is applied after the next layout pass. Until the new
                // text is laid out, the scroll view's content isn't tall enough to scroll to it.
                scrollView.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                          }
                        });
              }
            }
          }
          else {
            if (trackInfoDescriptionHeadingV != null) {
              trackInfoDescriptionHeadingV.setVisibility(View.GONE);
            }
            if (trackInfoDescriptionLineV != null) {
              trackInfoDescriptionLineV.setVisibility(View.GONE);
            }
            if (trackInfoDescriptionTextTV != null) {
              trackInfoDescriptionTextTV.setVisibility(View.GONE);
            }
          }
        }
        break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
        // The fetch starts when the progress dialog is prepared, so it also restarts after the
        // activity is recreated with a restored pendingItem. Live streams use a stream-metadata
        // task unless the URI last failed. Other items read tags from a bundled asset or from a
        // remote URI. Every path either ends in showTrackInfo or posts a dialog dismissal with a
        // toast.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              StreamMetadataTask.Callback infoListener = new StreamMetadataTask.Callback() {

                @Override
                public void onInfo(String integrationType, PlaylistItemInfo metadata) {
                  onStreamInfo(metadata);
                }

                @Override
                public void onError(String errorMessage) {
                  onStreamInfo(null);
                }

                // A failed fetch records the stream URI in lastBadHtml, so the next request skips
                // it. A success clears the mark.
                private void onStreamInfo(PlaylistItemInfo metadata) {
                  if (metadata == null) {
                    lastBadHtml = item.uri;
                  }
                  else {
                    lastBadHtml = null;
                  }
                  showTrackInfo(item, metadata);
                }
              };
              StreamMetadataTask task = new StreamMetadataTask(infoListener);
              infoTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, PlaylistItemInfo.empty());
            return;
          }
          pendingItem = item;
          MetadataCallback infoListener = new MetadataCallback() {

            @Override
            public void onMetadata(AudioMetadata tags) {
              showTrackInfo(item, null, tags);
            }

            @Override
            public void onError(String errorMessage) {
              showTrackInfo(item, null);
            }
          };
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(infoListener);
            infoTask = task;
            try {
              // Asset path: the playlist folder, a slash, then the item URI, or the URI alone when
              // there is no folder. For example, folder "media" and URI "a.mp3" give
              // "media/a.mp3".
              String assetName = item.uri;
              String mediaPath = playlist != null ? playlist.folder : null;
              String assetPath = mediaPath != null && !"".equals(mediaPath) ? mediaPath + "/" + assetName : assetName;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              return;
            }
            catch (IOException e) {
              // If the asset can't be opened, the dialog is dismissed on the handler and a toast
              // says so.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

                    Toast.makeText(Audio199120.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
              return;
            }
          }
          RemoteMetadataTask task = new RemoteMetadataTask(infoListener);
          infoTask = task;
          task.execute(new String[]{item.uri});
          return;
        }
        // No pending item, for example after a cancel: the progress dialog is dismissed on the
        // handler and a toast says there is no current track.
        if (handler != null) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);

              Toast.makeText(Audio199120.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
          });
        }
        break;

    }
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    // Code 50 comes back from the write-settings screen. If writing is now allowed and the stored
    // request is still complete, handleSetPermission runs again, and may now ask for storage
    // permission. Otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 &&
                pendingItemId != -1) {
          handleSetPermission( pendingRequestCode, pendingItemId );
        }
      }
      else {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the service can't be
   * obtained, the device is assumed to have a phone.
   */
  private boolean hasTelephony() {
    boolean ret = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null){
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE ){
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Sends a row to SetRingtoneService as a ringtone, notification or alarm sound. Each failure
   * gives a toast that names the target type: external storage not mounted, no playlist, invalid
   * row, a live stream, or a phone ringtone on a device without a phone radio. The playlist folder
   * goes with the item, so the service can locate the file.
   */
  private void setRingtone(int selectedIndex, int ringtoneManagerType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(selectedIndex)) {
          item = playlist.getItem(selectedIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Live streams can't be used as ringtones.
            Toast.makeText(this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerType) ), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
          }
          else {
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    }
    else {
      Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerType) ), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by this class are accepted. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneManagerType) {
    String ringtoneTypeName;
    switch (ringtoneManagerType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString( R.string.ringtone );
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = getString( R.string.notification_sound );
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString( R.string.alarm_sound );
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
    }
    return ringtoneTypeName;
  }

  /**
   * Builds a share line wrapped in the listening_to format. The title is followed by whichever of
   * artist, album and year are non-empty, in parentheses separated by commas, and then by the URI
   * when the item has a link. For example, title "Song", artist "Ann", no album, year "1999" gives
   * "Song (Ann, 1999)". With no title the URI alone is used, and with a null item the format gets
   * an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingBuffer = "";
    if (item != null) {
      String nowPlaying = item.title;
      if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = ((artist != null) && artist.length() > 0);
        boolean haveAlbum = ((album != null) && album.length() > 0);
        boolean haveYear = ((year != null) && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          nowPlaying = nowPlaying + " (";
          if (haveArtist) {
            nowPlaying = nowPlaying + artist;
            if (haveAlbum) {
              nowPlaying = nowPlaying + ", " + album;
            }
            if (haveYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          }
          else if (haveAlbum) {
            nowPlaying = nowPlaying + album;
            if (haveYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          }
          else if (haveYear) {
            nowPlaying = nowPlaying + year;
          }
          nowPlaying = nowPlaying + ")";
        }
        if (item.hasLink()) {
          if (nowPlaying.length() > 0) {
            nowPlayingBuffer = nowPlaying + " ";
          }
          nowPlayingBuffer = nowPlayingBuffer + item.uri;
        }
        else {
          nowPlayingBuffer = nowPlaying;
        }
      }
      else {
        nowPlaying = item.uri;
        if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
          nowPlayingBuffer = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingBuffer);
  }

  @Override
  public void onClick ( View source ) {
    if ( source == null ) {
      return;
    }

    final int id = source.getId();

    // Play sends the local current index (0 without a playlist) and player type 0. Unlike
    // playTrack, only the resume position is reset, and the service's resume setting is left as it
    // is.
    if ( id == R.id.play ) {
      if ( audioService != null ) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;

        Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra( "com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX",
                             playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra( "com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
        startService( playIntent );

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if ( id == R.id.pause ) {
      if ( audioService != null ) {
        startService( new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if ( id == R.id.stop ) {
      if ( audioService != null ) {
        startService( new Intent(
                audioService.getStopAction(), null, this, audioService.getClass() ));
      }
    }
    else if ( id == R.id.prev ) {
      if ( isPlaylistPlaying() ) {
        startService( new Intent(
                audioService.getPreviousAction(), null, this, audioService.getClass() ));
      }
      else if ( playlist != null ) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if ( id == R.id.next ) {
      if ( isPlaylistPlaying() ) {
       startService( new Intent(
                audioService.getNextAction(), null, this, audioService.getClass()) );
      }
      else if ( playlist != null ) {
        playlist.next( Playlist.AdvanceMode.MANUAL );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if ( id == R.id.indicator_shuffle ) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
      // playlist's field.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on) );
      }
      else {
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off) );
      }
    }
    else if ( id == R.id.indicator_repeat ) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
      switch ( repeatMode ) {
        case OFF:
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song) );
          break;
        case ONE_TRACK:
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs) );
          break;
        case ALL_TRACKS:
          setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
          break;
        default:
          break;
      }
    }
  }

  /**
   * The refresh menu item, set by onCreateOptionsMenu. It is null while the menu isn't built or
   * when the playlist isn't expandable.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh-progress request made before the menu existed. It is saved in the instance
   * state so it survives rotation.
   */
  private boolean startProgressOnReady;
  private boolean needRefreshAction;
  private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

  /**
   * Shows the refresh progress by expanding the item's action view. If the item doesn't exist yet,
   * the request is deferred through startProgressOnReady, which onCreateOptionsMenu checks.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressOnReady = false;
    }
    else {
      startProgressOnReady = true;
    }
  }

  /**
   * Collapses the progress view if there is one, and cancels any deferred request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressOnReady = false;
  }

  /**
   * Redraws the seek bar, times, title and play/pause state from the service. The seek bar is
   * looked up again each time because onStop drops it. When the service plays this playlist, the
   * bar's maximum is the duration and a position of -1 shows 0 and "0:00". Otherwise everything
   * resets to the "no track" state and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    seekBar =
            (SeekBar) findViewById(R.id.seekbar);
    if ( seekBar != null ) {
      if ( audioService != null &&
           isPlaylistPlaying() ) {
        int seekPos;
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when no title view is cached, no status is shown, or the
          // status is the "no track" placeholder. Other status text is left in place.
          if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setTimeCurrent( TimeFormatter.format(seekPos) );
          }
          else {
            seekBar.setProgress(0);
            setTimeCurrent( "0:00" );
          }
          seekPos = audioService.getDuration();
          if (seekPos != -1) {
            setTimeTotal( TimeFormatter.format(seekPos) );
          }
          else {
            setTimeTotal( "0:00" );
          }

          // Starts the once-per-second progress polling only while audio is playing.
          // progressUpdater then reschedules itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. Programmatic setProgress calls report fromUser false, so
            // polling updates don't feed back into the service.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setTimeCurrent( formatTime(progress) );
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        setPlayingState(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayingState(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle( getString( R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file. maxAge is passed through as
   * MAX_AGE_MILLISECS. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the second one triggers an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistIntent =
            new Intent(
                    "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.action.LOAD", null,
                    this, Audio199120_PlaylistManager.class );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                             Audio199120_PLAYLIST_FILENAME );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
    startService( playlistIntent );
  }

  /**
   * Hands the current playlist to the manager through its static setter, then starts a SAVE into
   * the same file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent playlistIntent =
            new Intent(
                    "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.action.SAVE", null,
                    this, Audio199120_PlaylistManager.class );
    playlistIntent.putExtra( "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                             Audio199120_PLAYLIST_FILENAME );
    Audio199120_PlaylistManager.setCurrentPlaylist( playlist );
    startService( playlistIntent );
  }

  /**
   * The pause button is shown only when playing is true and this playlist is the one the service
   * holds. For example, playing=true while the service plays another playlist still shows play.
   * The buttons are looked up lazily in case onCreate found neither.
   */
  private void setPlayingState(boolean playing) {
    boolean showPause = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate. A key changed in one place but not the
   * other silently loses that piece of state after rotation.
   */
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
   * onPrepareDialog.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched, or null when no fetch is pending. It is parcelled on
   * save so the fetch can restart.
   */
  AudioItem pendingItem;
  MetadataTask infoTask;
  /**
   * URI of the last stream whose metadata fetch failed. Metadata callbacks write it and the UI
   * thread reads it.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * Set to false in onCreate, and reset to false after each use.
   */
  private boolean playFirstOnConnect;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  boolean showingTrackInfo;
  private Playlist playlist;
  private static final String Audio199120_PLAYLIST_FILENAME = "Audio199120_playlist.json";
  private CacheListener cacheListener;
  private int swatchColor;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private TextView timeTotal;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 until onCreate resolves the label resource.
   */
  int appLabelRes = -1;
  /**
   * -1 in either field means no ringtone request is pending. Both are set together and cleared
   * together.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private CacheSyncTask cacheSyncTask;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting tints for the controls (0xdfffffff), kept until applyTheme resolves a theme or
   * palette color.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Bound means onServiceConnected ran. Binding means bindService was called and the connection
   * hasn't been reported yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   */
  final Handler handler = new Handler();
  /**
   * Row to start once both a playlist and the service are available, or -1 for none.
   */
  private int autoPlayTrack = -1;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int rotation = -1;
  private String statusText;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service reference is taken from LocalBinder.serviceRef and may be null, which every
      // use below checks.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;

      // The UI is redrawn as soon as the service is known. A paused service playing this playlist
      // starts the blinking time display.
      refreshPlaybackUi();
      restartProgressUpdates();
      if (audioService != null && isPlaylistPlaying() &&
          audioService.getState() == AudioService.State.Paused) {
        startTitleBlink();
      }
      // When the service already holds a non-empty copy of the same playlist, the activity adopts
      // the service's object. Both then share one current index and order, and the adapter
      // switches to it. An empty or missing service playlist is replaced with the local one. A
      // different non-empty playlist is left alone. refreshCacheState() returns false, so resume
      // is turned off in both branches.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(refreshCacheState());
            refreshCacheState();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumeEnabled(refreshCacheState());
        }
        refreshCacheState();
        // Consumes a pending auto-play row, or starts track 0 when playFirstOnConnect is set. Both
        // flags are reset afterwards.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        }
        else if (playFirstOnConnect) {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared. The service reference stays set, so code that checks
      // audioService still sees a non-null value after a disconnect.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Two fixed cache file names are passed to the cache service as soon as it connects.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNotMissing("Audio199120_cache.dat");
      refreshCacheState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheListener = null;
      refreshCacheState();
    }
  };

  /*
   * Toggles the current time display while playback is paused.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the visibility of the current-time text, which makes it blink while
      // paused. resetTitleBlink stops the blinker and forces the text visible again.
      if (timeCurrent != null) {
        if (blinkOn) {
          timeCurrent.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Applies the audio service's broadcasts to the player controls. Everything is ignored unless
   * the service holds this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String bAction = intent.getAction();
      String message;

      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED".equals(bAction)) {
        String playerStateText = intent.getStringExtra("com.alratec.inc.canto.de.azulao.extra.STATE");
        intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the name of an AudioService.State constant. valueOf throws for a
        // null or unknown name.
        switch (AudioService.State.valueOf(playerStateText)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayingState(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent( "0:00" );
            break;

          case Stopped:
            resetSeekBar();
            setPlayingState(false);
            resetTitleBlink();
            // On stop the title is blanked unless it already shows the "no track" placeholder.
            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
              setTrackTitle("");
            }
            break;

          case Playing:
            prepareProgressUpdates();
            refreshPlaybackUi();
            setPlayingState(true);
            resetTitleBlink();
            break;

          case Paused:
            setPlayingState(false);
            startTitleBlink();
            break;

          default:
            break;
        }

        // Each state change redraws the list, so the rows' playing and paused markers follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED".equals(bAction)) {
        // Position updates move the seek bar directly. With no seek bar, for example after onStop
        // dropped it, only the progress hook runs.
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setTimeCurrent( formatTime(seekPos) );
          return;
        }
        restartProgressUpdates();
        return;
      }

      if ("com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(bAction)) {
        refreshNowPlayingText();
        message = intent.getStringExtra("com.alratec.inc.canto.de.azulao.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes the "no track" placeholder. A non-empty text is
        // blanked while the service is stopped and the title shows something other than the
        // placeholder, which keeps a stopped player from showing a stale title.
        if ((message == null) || (message.length() == 0)) {
          message = getString( R.string.no_track);
        }
        else {
          if ( audioService != null && audioService.getState() ==
                                       AudioService.State.Stopped &&
               statusText != null &&
               !statusText.equals( getString( R.string.no_track ) ) ) {
            message = "";
          }
        }
        setTrackTitle( message);
        return;
      }

      // Only an ERROR broadcast passes this condition. TRACK_CHANGED, and any other action, falls
      // through with no effect. A null error message leaves the title unchanged.
      if (!"com.alratec.inc.canto.de.azulao.broadcast.TRACK_CHANGED".equals(bAction) &&
          "com.alratec.inc.canto.de.azulao.broadcast.ERROR".equals(bAction)) {
        message = intent.getStringExtra( "com.alratec.inc.canto.de.azulao.extra.ERROR_MESSAGE");
        if ( message != null ) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String bAction = intent.getAction();

      if ("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_SET".equals(bAction)) {
      }
      else if ("com.alratec.inc.canto.de.azulao.SetRingtoneService.ERROR".equals(bAction)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      refreshCacheState();
    }
  }

  /**
   * Applies the playlist manager's results to the activity.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String bAction = intent.getAction();

      if ("com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(bAction)) {
        // Decided before `playlist` is replaced, because it compares the service's playlist with
        // the old local one. Sync applies when the service has no playlist or holds the same one.
        boolean syncToTrack = audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist( playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio199120_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Stored preferences override the modes in the loaded file, so the user's latest choice
          // wins over the saved playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistAdapter();
          updateModeIndicators();
          savePlaylist();
          if (syncToTrack) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          prepareProgressUpdates();
          refreshPlaybackUi();
          restartProgressUpdates();
          if (audioService != null && isPlaylistPlaying() &&
              audioService.getState() == AudioService.State.Paused) {
            startTitleBlink();
          }
          refreshCacheState();
        }
        return;
      }

      if ("com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(bAction)) {
        // No usable saved playlist: expand from the track resources instead.
        startPlaylistExpand();
        return;
      }

      // Same adoption steps as for LOADED, but without an explicit save. The expansion was
      // requested with SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no new
      // playlist is available.
      if ("com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(bAction)) {
        boolean syncToTrack = audioService != null && (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSamePlaylist( playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio199120_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistAdapter();
          updateModeIndicators();
          if (syncToTrack) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshCacheState();
        }
        hideRefreshAction();
        return;
      }

      // Only an ERROR broadcast enters this block. Its STATUS extra must be a PlaylistStatus name.
      // Of the error statuses, only ERROR_EXPANDING changes the UI, by hiding the refresh
      // progress.
      if (!"com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(bAction) &&
          "com.alratec.inc.canto.de.azulao.Audio199120.PlaylistManager.broadcast.ERROR".equals(bAction)) {

        String playlistStatus =
                intent.getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that brings each track's cache entry in line with the network state, the files
   * on disk, and what the service is playing. `owner` must be assigned before execute(), because
   * doInBackground dereferences it without a check.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    Audio199120 owner;

    @Override
    protected final void onPostExecute (final Object result) {
      Boolean booleanResult = (Boolean) result;

      // The result is a Boolean that is true when any cache entry changed. The list is redrawn
      // only for a change seen by a task that wasn't cancelled.
      if (!isCancelled() && booleanResult && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground (Object... params)
    {
      Playlist currentPlaylist = owner.playlist;
      boolean cacheChanged = false;
      if (currentPlaylist != null && owner.cacheService != null) {
        // Wi-Fi and connectivity are sampled once per run, so all tracks in one pass are judged
        // against the same network state.
        boolean wifi = NetworkUtils.isWifi();
        boolean online = NetworkUtils.isAvailable();
        if (owner.audioService != null) {
          /*
           * Bring the cache states in line with what the service is playing.
           */
          boolean playlistPlaying = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
          AudioItem serviceItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          // The loop checks isCancelled() on each iteration, so onStop's cancel ends the pass at
          // the next track.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String trackTag = item.uri;
              boolean isCurrentItem = item.isSameTrack( serviceItem );
              if (owner.cacheService.isTracked( trackTag )) {
                CacheItem cached = owner.cacheService.getCacheItem( trackTag );
                // Example: a pinned track while on mobile data fails the Wi-Fi check, is unpinned,
                // and the pass reports a change.
                if ( cached.cached ) {
                  // A cached entry stays cached only on Wi-Fi with its file present. A finished
                  // download becomes cached under the same condition, or is reset to READY.
                  if (!(wifi && owner.hasCachedFile( cached.fileName ))) {
                    owner.cacheService.setPinned( trackTag, false );
                    cacheChanged = true;
                  }
                }
                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi && owner.hasCachedFile( cached.fileName )) {
                    owner.cacheService.setPinned( trackTag, true );
                  }
                  else {
                    owner.cacheService.setState( trackTag, CacheItem.CacheState.READY );
                  }
                  cacheChanged = true;
                }
                // The state is read from the entry fetched before setPinned or setState ran above,
                // so these checks see the entry as it was when the loop reached it.
                CacheItem.CacheState cacheState = cached.state;
                // Queued remote tracks that aren't live streams start downloading only while
                // online. A PLAYING or STREAMING entry that isn't the service's current track is
                // marked STOPPED.
                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    owner.cacheService.download( item.uri );
                  }
                }
                else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING ) &&
                          ( !playlistPlaying || !isCurrentItem ) ) {
                  owner.cacheService.setState( trackTag, CacheItem.CacheState.STOPPED );
                  cacheChanged = true;
                }
              }
              // The service's current track is marked STREAMING, PLAYING or PAUSED to match the
              // service. If the service is neither playing nor paused, the track is left
              // unchanged.
              if ( playlistPlaying && isCurrentItem ) {
                if ( owner.audioService.isPlaying() ) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setState(trackTag, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.cacheService.setState(trackTag, CacheItem.CacheState.PLAYING);
                  }
                }
                else {
                  if ( !owner.audioService.isPaused() ) {
                    continue;
                  }
                  owner.cacheService.setState(trackTag, CacheItem.CacheState.PAUSED);
                }
                cacheChanged = true;
              }
            }
          }
        }
        else {
          // Without a service only pinning is reconciled. Pinned tracks stay pinned on Wi-Fi with
          // their file present and are unpinned otherwise. DOWNLOADED tracks are pinned under the
          // same condition and reset to READY otherwise, and other states are skipped.
          int count = owner.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if ( item != null ) {
              String trackTag = item.uri;
              if (owner.cacheService.isTracked( trackTag )) {
                CacheItem cached = owner.cacheService.getCacheItem( trackTag );
                if ( cached.cached ) {
                  if (wifi && owner.hasCachedFile( cached.fileName )) {
                    continue;
                  }
                  owner.cacheService.setPinned(trackTag, false);
                }
                else {
                  if ( cached.state != CacheItem.CacheState.DOWNLOADED ) {
                    continue;
                  }
                  if (wifi && owner.hasCachedFile( cached.fileName )) {
                    owner.cacheService.setPinned( trackTag, true );
                  }
                  else {
                    owner.cacheService.setState( trackTag, CacheItem.CacheState.READY );
                  }
                }
                cacheChanged = true;
              }
            }
          }
        }
      }
      return new Boolean( cacheChanged );
    }

    @Override
    protected final void onCancelled ()
    {
    }
  }

  /**
   * True only when a cache service is bound, the name is non-empty, and a file exists at the path
   * the service gives for that name.
   */
  private boolean hasCachedFile(String filename) {
    return cacheService != null && filename != null && filename.length() > 0 &&
           new File(cacheService.getFilePath(filename)).exists();
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * The seek bar is looked up again if onStop dropped it. The time text resets even when no seek
   * bar exists.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /*
   * Hands the given playlist to the service, keeping the service's current
   * track selected when it is still part of the playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Compares the service's list with the `playlist` field, which callers have already set to
        // newPlaylist. A service list that belongs to a different playlist returns early, and the
        // new list isn't handed over.
        Playlist.nextSequenceNumber();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's current track selected in the new list. The service's own index is
          // used when it still points at the service's current item. Otherwise the item is
          // searched for in the new list, first as an item and then by URI. For example, a service
          // index of -1 with the current item at position 2 in the new list selects 2. No current
          // item gives -1, and the selection is left alone.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
          if (servicePlaylistIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              servicePlaylistIndex = newPlaylist.indexOf(trackItem);
              if (servicePlaylistIndex == -1) {
                servicePlaylistIndex = newPlaylist.indexOfUri(trackItem.uri);
              }
            }
            else {
              servicePlaylistIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }
        // The new list takes over the service's player state before it replaces the service's
        // copy. With no service playlist at all, the new list is handed over directly.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Redraws both indicators from the stored modes, not from the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /*
   * These hooks have no effect beyond returning a fixed value.
   */
  private static boolean prepareProgressUpdates() {
    return true;
  }

  private static boolean restartProgressUpdates() {
    return false;
  }

  private static boolean refreshNowPlayingText() {
    return true;
  }

  private static boolean refreshCacheState() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * SEQUENTIAL and unknown modes restore the plain icon with the inactive tint. SHUFFLE keeps the
   * icon and switches to the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if ( shuffle != null ) {
      switch ( shuffleMode ) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon, and
   * ALL_TRACKS the plain icon, both with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

    if ( repeat != null ) {
      switch ( repeatMode ) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick repeated toggles replace the shown text instead of queuing
   * several toasts. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The view is looked up lazily and cached. A layout without it makes this a no-op.
   */
  private void setTimeTotal(String timeString) {
    if (timeTotal == null) {
      timeTotal = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(timeString);
    }
  }

  private void setTimeCurrent(String timeString) {
    if (timeCurrent == null) {
      timeCurrent = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(timeString);
    }
  }

  /**
   * The text is stored in statusText even when no title view exists. That way it is still saved in
   * onSaveInstanceState and compared against in refreshPlaybackUi and the receivers.
   */
  private void setTrackTitle(String titleString) {
    statusText = titleString;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleString);
    }
  }

  /**
   * Does nothing until the current-time view has been resolved. Otherwise it stops the blinker and
   * leaves the time visible.
   */
  private void resetTitleBlink() {
    if (titleBlinker != null && timeCurrent != null) {
      titleBlinker.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Polls the service's position once per second while audio plays. It stops rescheduling when
   * playback stops or when onStop has dropped the seek bar. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int seekPos;
      if ( audioService != null ) {
        if ( seekBar != null ) {
          seekPos = audioService.getPosition();
          if ( seekPos != -1 ) {
            seekBar.setProgress( seekPos );
            setTimeCurrent( formatTime( seekPos ) );
          }
          else {
            seekBar.setProgress( seekPos );
            setTimeCurrent( "0:00" );
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        restartProgressUpdates();
      }
    }
  };
}
