/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, talking
 * to it both by direct method calls and by started-service intents. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded and expanded by
 * Audio199122_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns the service's state, position, text and error broadcasts
 * into seek bar, time, title and play/pause changes, but only while the service holds this
 * screen's playlist. Row context menus set a track as ringtone, notification or alarm sound after
 * a settings-then-storage permission chain, manage cached downloads, or open a track info dialog
 * filled by background metadata tasks. onStart binds the service and registers the receivers;
 * onStop saves, unbinds and unregisters, so the two calls must stay paired.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener handed to PlaylistAdapter in updateAdapter.
 */
public class Audio199122 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One static helper is shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentActivityHelper helper = new AndromoActivity.ParentActivityHelper();

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the dialog and onPrepareDialog fills
     * it or starts the metadata lookup each time it is shown.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the permission chain.
     */
    private static final int ACTIVITYRESULT_WRITE_SETTINGS = 50;

    /**
     * A context-menu item's group id selects the action and its item id carries the track index.
     * The ringtone, notification and alarm group ids also serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to the sound type.
     */
    private static final int MENUGROUP_SET_RINGTONE_OR_SOUND = 1;
    private static final int MENUGROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENUGROUP_SET_ALARM_SOUND = 3;
    private static final int MENUGROUP_SHARE_LINK = 4;
    private static final int MENUGROUP_SHOW_TRACK_INFO = 6;
    private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD_TRACK_TO_CACHE = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAY_TRACK = 14;
    private static final int MENUGROUP_RESUME_TRACK = 15;
    private static final int MENUGROUP_PAUSE_PLAYING = 16;
    private static final int MENUGROUP_STOP_PLAYING = 17;
    private static final int MENUGROUP_REMOVE_TRACK = 18;
    private static final int MENUGROUP_REMOVE_TRACK_FROM_CACHE = 19;

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed straight to the shared helper, which decides whether the
        // parent activity can be reached.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that may act as this activity's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199122_activity_title);
    }

    /*
     *    ACTIVITY MANAGEMENT
     */
    @Override
    protected void setContentView() {
        // Inflates the main layout that holds the list, the ad container and the stub for the
        // music controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores dialog and status state from the bundle, then
     * either asks the playlist manager for the playlist or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which runs after onCreate, registers every receiver
        // with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199122_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id, so lookups by the layout's ids keep working.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayButtonState swaps their visibility on
        // every state change; the null checks let either place look them up first.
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
        // The list view is used without a null check here and in many later methods, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app label's string resource is looked up once and kept across later calls.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }
        // Becomes true only when a track info lookup was still running when the activity was torn
        // down; it forces an immediate playlist load below.
        boolean restoring = false;
        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status back into the title view keeps an error message visible
            // across rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the same track again; -1 means no track was requested.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Play-first is cleared on every creation; updateAdapter and onServiceConnected only play
        // track 0 when something later sets it.
        playFirstPending = false;
        // If the manager is not already loading or expanding, this decides whether the track
        // resources need expanding. Expandable lists get the refresh action and a load request
        // whose max age is 1000*60*60*24 = 86,400,000 ms; while the track info dialog is shown or
        // a lookup is being restored, 0 is sent instead.
        if (!Audio199122_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199122_track_types,
                    R.array.Audio199122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoring ? 1000 * 60 * 60 * 24 : 0L;
                schedulePlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with modes from preferences and the class name as its id, then attached
                // to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio199122/playlist_673196_633959_199122";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio199122_track_files,
                        R.array.Audio199122_track_titles, R.array.Audio199122_track_descriptions,
                        R.array.Audio199122_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent. A fresh launch recomputes
            // whether the list is expandable; a recreated activity keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199122_track_types,
                        R.array.Audio199122_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
            if (Audio199122_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Color.WHITE is the value applyColors treats as "take the colors from the toolbar theme".
        applyColors(Color.WHITE);
    }

    /**
     * Color.WHITE is a sentinel: it takes the active color from the toolbar theme, and any other
     * value is used as given. If the theme attribute does not resolve (0), textColor keeps its
     * earlier value, first 0xDFFFFFFF. iconColor is the theme's inactive shade of textColor; the
     * shuffle and repeat indicators use it for "off" and textColor for "on", as in
     * updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyColors(int requestedTextColor) {
        if (requestedTextColor == Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                textColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            textColor = requestedTextColor;
        }
        iconColor = textColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), textColor);
        }
        // The play and pause controls are ImageButtons, which extend ImageView, so the cast holds.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(textColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(textColor);
        }
    }

    /**
     * A swatch background of -1 means none was found, so the controls bar keeps its color; the
     * text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int textColor) {
        if (swatchBackground != -1) {
            controlsColor = swatchBackground;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Returns "audio_event": the fixed word is lowercased, then the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless a binding exists or is already on its way, and registers the
     * three local receivers once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending covers the gap between bindService and onServiceConnected, so a second
        // onStart or playTrackAt in that gap does not bind twice.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.alratec.inc.canto.de.azulao.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter(
                    "com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.alratec.inc.canto.de.azulao.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter(
                    "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction(
                    "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction(
                    "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction(
                    "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction(
                    "com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }
        // Runs before the binding completes; with no service yet the screen shows the idle state,
        // and onServiceConnected calls this again.
        updateNowPlayingUi();
    }


    /**
     * Only expandable lists react on restart. An EXPANDED status re-runs the expansion; a SAVED
     * status asks for a load with a one-day (86,400,000 ms) max age; any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio199122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 1000 * 60 * 60 * 24;
                    schedulePlaylistLoad(maxAge);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and player state on every pause so updateAdapter can scroll back
     * later; the retain flag is cleared here.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Mirrors onStart. The playlist is saved only when the manager is not already saving or
     * expanding, so two writes do not overlap. Unbinding also happens while a bind is still
     * pending, because bindService has already been called. Cached title and seek bar views are
     * dropped so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio199122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup and drops the pending item before the activity goes away;
     * onSaveInstanceState has already stored the pending item if the activity is being recreated.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a non-configuration instance is being kept across a configuration change; onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
     * that dialog is up and its view exists; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View tiScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (tiScrollView != null) {
                trackInfoScrollY = tiScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, e.g. an
     * empty list), in this activity's own preferences under "listIndex", plus the player state
     * name and current index when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the playlist manager service to expand the playlist and save it.
     */
    private void expandPlaylist() {
        // Builds a playlist holding only path, modes and id and passes it to the manager through
        // its static setter, not the intent. The intent carries the four resource ids, the JSON
        // file name and a save-after-expanding flag. The refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent serviceIntent = new Intent("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199122_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio199122/playlist_673196_633959_199122";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Audio199122_PlaylistManager.setCurrentPlaylist(p);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199122_track_files);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199122_track_titles);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199122_track_descriptions);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199122_track_types);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                "Audio199122_playlist.json");
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
     * saved row. With a bound service it handles pending play requests: autoPlayTrack wins over
     * play-first, and a track is started only if the service is stopped, or paused on a different
     * playlist. Example: autoPlayTrack 3 while the service is paused on this same list starts
     * nothing, but autoPlayTrack is still reset to -1.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio199122));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a bound service the pending requests are kept; onServiceConnected handles them
        // once the binding arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsEqual)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                return;
            } else {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsEqual)) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /*
     * This is called when the user selects an item in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION for a row that is being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the local playlist first so the service receives the list already pointing
     * at the chosen track. Resume is turned off and resumePosition set to 0 so the track starts
     * from the beginning. The play request goes through startService, so playback does not depend
     * on the binding. Without a bound service only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing titleView makes updateNowPlayingUi take the title from the service again,
            // since its check treats a null view as "no title yet".
            titleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the screen.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * On connect, takes the service from the binder and refreshes the screen. If the service holds
     * a non-empty list that is the same playlist, this screen adopts the service's object so both
     * share one current index; if the service has no list or an empty one, it is given this
     * screen's list. A different non-empty list is left alone. Pending auto-play or play-first
     * requests run last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service paused on this screen's list makes the current time blink, the same as a
            // Paused broadcast.
            if (audioService != null && isPlaylistOnService()
                    && (audioService.getState() == AudioService.State.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, keeps a reference to it, marks it bound and has it set its
     * current file and load another file if that one is present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Called when a connection to the Service has been established. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder lb = (LocalBinder) service;
            cacheService = (AudioCacheService) lb.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio199122_cache.dat");
        }

        /**
         * Called when a disconnection or crash has been detected.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops the cacheListener, since it depends on that service.
            cacheListener = null;
        }
    };

    /**
     * A named preferences file holding the repeat and shuffle modes; getPreferences, used for the
     * list index, is instead keyed by this activity's class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.alratec.inc.canto.de.azulao.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the repeat mode to the service, the local playlist, the indicator and preferences.
     * The toast appears only for a non-empty message, so menu choices (null) stay silent while the
     * repeat button's cycling announces itself.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local list and, for SHUFFLE, shuffles it. The service's list may be
     * that same object, already shuffled above; then the orders match and it is not shuffled a
     * second time. Choosing SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !p.hasSameOrder(playlist);
                }
                if (shouldShuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(value);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name, so the playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String fromPreferences = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            value = Playlist.RepeatMode.valueOf(fromPreferences);
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    value = audioService.getRepeatMode();
                } else {
                    value = Playlist.RepeatMode.OFF;
                }
            }
        }
        return value;
    }

    /**
     * Same order as getRepeatMode: stored "PLAYLIST_MODE" preference first, defaulting to
     * SEQUENTIAL, then the local playlist, the service, and SEQUENTIAL when the preferences object
     * is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String fromPreferences = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            value = Playlist.ShuffleMode.valueOf(fromPreferences);
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    value = audioService.getShuffleMode();
                } else {
                    value = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return value;
    }

    /**
     * The share item is forced to show as an action with its own icon. The refresh item is kept
     * only when needRefreshAction is set; if a refresh was requested before the menu existed,
     * startProgressWhenReady makes the animation start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before the menu opens and checks the radio items that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks "on"; a repeat mode other than the two named cases
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items whose case leaves handled false fall through to the base class. The repeat items count
     * as handled only when a playlist exists; the shuffle items always report false after changing
     * the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before re-expanding so the restored list can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text plus the current item's link,
            // or else from the local list's current item. Example: now-playing "Song" with link U
            // gives the listening_to string filled with "Song", a space, then U. With neither, the
            // app label fills the listening_to string.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String plainText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, plainText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound, a local playlist exists and the service holds the same
     * playlist; the receivers, the seek bar and the play button all depend on this check.
     */
    private boolean isPlaylistOnService() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Context menu is used to set sound items as ringtones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the menu only for a valid index. Every item uses the track index as its id and
        // its action as its group. The ringtone item also needs a phone radio; the other sound and
        // share items depend only on their flags.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENUGROUP_SHOW_TRACK_INFO, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (isPhoneAvailable()) {
                        menu.add(MENUGROUP_SET_RINGTONE_OR_SOUND, trackIndex, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(MENUGROUP_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENUGROUP_SET_ALARM_SOUND, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENUGROUP_SHARE_LINK, trackIndex, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the action from the group id and the track index from the item id; an id of -1 goes
     * straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case MENUGROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case MENUGROUP_SET_RINGTONE_OR_SOUND:
                case MENUGROUP_SET_NOTIFICATION_SOUND:
                case MENUGROUP_SET_ALARM_SOUND: {
                    // The sound actions re-check their menu flags. When system settings are
                    // already writable the flow goes to the storage permission step; otherwise the
                    // write-settings screen comes first and onActivityResult continues from there.
                    boolean permissionNeeded = false;
                    switch (menuGroup) {
                        case MENUGROUP_SET_RINGTONE_OR_SOUND:
                            if (ringtoneMenuEnabled) {
                                permissionNeeded = true;
                            }
                            break;
                        case MENUGROUP_SET_NOTIFICATION_SOUND:
                            if (notificationMenuEnabled) {
                                permissionNeeded = true;
                            }
                            break;
                        case MENUGROUP_SET_ALARM_SOUND:
                            if (alarmMenuEnabled) {
                                permissionNeeded = true;
                            }
                            break;
                    }
                    if (permissionNeeded) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(menuGroup, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(menuGroup, trackIndex);
                        }
                    }
                    return true;
                }
                // Only remote, non-live tracks can be downloaded before playing. A pending play
                // intent is built for the cache service to fire when the download ends, with a
                // nested pending load intent so the service can reload this playlist from its JSON
                // file. Each PendingIntent gets its own code from RequestCodes.next(), since
                // PendingIntents that share a request code and an equal intent are reused.
                case MENUGROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.alratec.inc.canto.de.azulao.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio199122_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio199122_PlaylistManager.createLoadIntent(this,
                                    "Audio199122_playlist.json");
                            playIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            // A bound cache service is called directly; otherwise the download is
                            // requested by starting the cache service with the same URI and
                            // auto-play data.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                case MENUGROUP_PLAY_TRACK:
                case MENUGROUP_RESUME_TRACK: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case MENUGROUP_PAUSE_PLAYING: {
                    if (audioService != null && playlist != null) {
                        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlistsEqual && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                }
                case MENUGROUP_STOP_PLAYING: {
                    if (audioService != null && playlist != null) {
                        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlistsEqual && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                }
                // Resets the track's saved progress to 0 rather than taking it out of the list. If
                // it is the service's current track, playback also seeks to 0. The rows are
                // refreshed only when something changed.
                case MENUGROUP_REMOVE_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean trackWasRemovedFromService = false;
                        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistsEqual && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            trackWasRemovedFromService = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                trackWasRemovedFromService = true;
                            }
                        }
                        if (trackWasRemovedFromService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Caches a remote, non-live track without playing it, either through the bound
                // cache service or by starting that service with auto-play off.
                case MENUGROUP_DOWNLOAD_TRACK_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case MENUGROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case MENUGROUP_REMOVE_TRACK_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent(
                                        "com.alratec.inc.canto.de.azulao.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI",
                                        audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    return true;
                }
                // Shares one row's text built by getNowPlayingText, with toasts when the item or
                // the playlist is missing.
                case MENUGROUP_SHARE_LINK: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String plainText = getNowPlayingText(audioItem);
                                if (plainText.length() == 0) {
                                    plainText = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, plainText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            }
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request and track are kept in fields because the asynchronous permission result returns
     * only the request code. The menu group doubles as that code. If permission was denied before,
     * a rationale dialog comes first; if it is already granted, the sound is set at once and the
     * fields are reset to -1.
     */
    private void ensureWriteStoragePermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        permissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199122.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case MENUGROUP_SET_RINGTONE_OR_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUGROUP_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUGROUP_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener that branches on the button; the cancel listener covers
     * closing the dialog with back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * Only the first result is checked because a single permission is requested. A denial does
     * nothing, and the pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENUGROUP_SET_RINGTONE_OR_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case MENUGROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case MENUGROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(permissionItem, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Opens the system screen where the user lets this package modify system settings; the answer
     * arrives in onActivityResult with ACTIVITYRESULT_WRITE_SETTINGS.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        permissionItem = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alratec.inc.canto.de.azulao"));
                        startActivityForResult(intent, ACTIVITYRESULT_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Shows the track info dialog for the given item and its metadata.
     */
    void showTrackInfo(final AudioItem item, final PlaylistItemInfo metadata) {
        // Passes no tags, so artist, album and year end up empty in the dialog.
        showTrackInfo(item, metadata, null);
    }

    /**
     * Shows the track info dialog with the file's tags (artist, album, year) when there are any.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistItemInfo metadata, final AudioMetadata tags) {
        // infoTask and pendingItem are cleared first so a later onSaveInstanceState does not store
        // a finished lookup. The dialog work is posted to the handler, so it runs on the thread
        // that created the activity whatever thread the callback arrives on.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison is by reference against the empty sentinel, so only real
                    // stream data builds the listener and bitrate section. A status of 0 shows the
                    // offline text. Example: item "Radio" with song "X" gives a title of "Radio",
                    // two line separators, then "X".
                    if (metadata != null
                            && metadata != PlaylistItemInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String onlineStatus = getString(metadata.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep
                                    + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = onlineStatus + lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = tags != null ? tags.getArtist() : "";
                    trackAlbum = tags != null ? tags.getAlbum() : "";
                    trackYear = tags != null ? tags.getYear() : "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. A null URI never counts as new.
     */
    private boolean isNewHtml(String uri) {
        // onPrepareDialog uses this to skip refetching a stream whose last fetch failed. Example:
        // after a failure on URI S sets lastBadHtml to S, asking about S again shows the empty
        // info straight away.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates Dialogs.
     *
     * @param id the Dialog identifier. @return The Dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. Both closing paths of the info dialog
        // clear showingTrackInfo; cancelling the progress dialog cancels the running lookup.
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
                dlgBldr.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dlgBldr.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * Called after the dialog is created, but before it is displayed.
     *
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills title, artist, album, year,
        // stream and description, hiding each heading, rule and text together when the value is
        // null or empty. For the progress dialog it starts the metadata lookup that fits the item.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled when the info flag is off or the view is missing, for example when
            // the dialog was already dismissed.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleTextView.setText(trackTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(
                    R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(
                    R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(
                    R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(
                    R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(
                    R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(
                    R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingView = trackInfoView.
                    findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.
                    findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null
                    && trackShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.
                    findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.
                    findViewById(R.id.description_text);
            if (trackDescription != null
                    && trackDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for a
                    // new dialog and the saved value after recreation.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, removal and the toast are posted so they run after this
            // prepare call returns.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio199122.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream metadata unless the URI matches the last failed one; files
            // read their tags from an asset descriptor or a remote task. Every path ends in
            // showTrackInfo, which closes the progress dialog.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
                        @Override
                        public void onInfo(String integrationType, PlaylistItemInfo metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String message) {
                            // Recording the failed URI lets the next request for the same stream
                            // skip the network.
                            lastBadHtml = item.uri;
                            showTrackInfo(item, PlaylistItemInfo.empty());
                        }
                    };
                    infoTask = new StreamMetadataTask(callback);
                    infoTask.execute(item.uri);
                } else {
                    showTrackInfo(item, PlaylistItemInfo.empty());
                }
            } else {
                pendingItem = item;
                boolean fromAssets = item.isAsset();
                final String fileName = item.uri;
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadata(AudioMetadata metadata) {
                        showTrackInfo(item, PlaylistItemInfo.empty(), metadata);
                    }

                    @Override
                    public void onError(String message) {
                        showTrackInfo(item, PlaylistItemInfo.empty());
                    }
                };
                if (fromAssets) {
                    infoTask = new AssetMetadataTask(callback);
                    try {
                        String filePath = fileName;
                        // Assets live under the playlist folder when one is set. Example: folder
                        // "songs" and file "a.mp3" open "songs/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch then closes the progress dialog and reports that
                        // no info exists.
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        infoTask.execute(afd);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio199122.this,
                                            R.string.no_track_info_for_this_track, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    infoTask = new RemoteMetadataTask(callback);
                    infoTask.execute(fileName);
                }
            }
        }
    }

    /**
     * After returning from the settings screen, the permission is checked again. The storage step
     * runs only if both pending values are still set; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITYRESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    ensureWriteStoragePermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE, as on devices without a
     * phone radio, gives false, which hides the ringtone item and blocks the ringtone type.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            phoneAvailable = true;
        }
        return phoneAvailable;
    }

    /*
     * Asks SetRingtoneService to set the track as the ringtone,
     * notification sound or alarm sound.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Needs mounted external storage, a playlist and a valid item. Live streams are refused.
        // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
        // whose result arrives as a local broadcast for SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Without a title the URI alone is used. A link is appended after a space. A null item yields
     * an empty name that is still wrapped in the listening_to string, so the result is never
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean appendParentheses = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Parentheses are added only when artist, album or year is present. For example,
                // title "T" with artist "A" and year "1999" gives "T (A, 1999)".
                if ((artist != null && artist.length() > 0)
                        || (album != null && album.length() > 0)
                        || (year != null && year.length() > 0)) {
                    appendParentheses = true;
                }
                if (!appendParentheses) {
                    nowPlayingText = title;
                } else {
                    nowPlayingText = title + " (";
                    if (artist != null && artist.length() > 0) {
                        nowPlayingText += artist;
                        if (album != null && album.length() > 0) {
                            nowPlayingText += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        nowPlayingText += album;
                        if (year != null && year.length() > 0) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (year != null && year.length() > 0) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.hasLink()) {
                    String url = item.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " " + url;
                    } else {
                        nowPlayingText = url;
                    }
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Play sends the current index, or 0 with no playlist. Prev and next go to the service only
     * when it holds this playlist; otherwise they move the local index and redraw the rows.
     * Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
            return;
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            return;
        } else if (viewId == R.id.prev) {
            if (isPlaylistOnService()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (viewId == R.id.next) {
            if (isPlaylistOnService()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alratec.inc.canto.de.azulao.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service holds this screen's playlist, so another list's
     * playback never drives these controls. STATE_CHANGED redraws all rows after the switch so
     * per-row state matches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistOnService()) {
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.alratec.inc.canto.de.azulao.extra.STATE");
                intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or holds an unknown name.
                AudioService.State state =
                        AudioService.State.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonState(false);
                        resetTitleBlink();
                        // On stop, any status other than the no-track text is cleared to an empty
                        // title.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        setPlayButtonState(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonState(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates apply only when the seek bar is cached; the value is in the same
            // unit as getDuration and seekTo, and TimeFormatter turns it into text.
            if ("com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.alratec.inc.canto.de.azulao.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string so the title is never blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Don't change now playing text if service is stopped and
                    // user is viewing the error message.
                    nowPlayingText = statusText;
                }
                setStatusText(nowPlayingText);
                return;
            }
            if ("com.alratec.inc.canto.de.azulao.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error text stays in the title; the NOW_PLAYING_TEXT_CHANGED branch keeps it
            // while the service is stopped.
            if ("com.alratec.inc.canto.de.azulao.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.alratec.inc.canto.de.azulao.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Applies playlists sent by the manager. LOADED and EXPANDED adopt the manager's current list,
     * re-apply the stored modes, sync with the service and redraw; only LOADED saves back, since
     * expansion is requested with save-after-expanding. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // holds the same one as the old local list.
                boolean playlistsEqual = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio199122_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Stored preferences override any modes that came with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistOnService()
                            && (audioService.getState()
                            == AudioService.State.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            } else if ("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistsEqual = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio199122_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                return;
            } else if ("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
                    // screen, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Hands the new playlist to the audio service while trying to make sure
     * the current track on the player isn't misrepresented or wiped out.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service already holds this exact object, only the player state is copied. A
        // different playlist returns without touching the service. The same playlist under another
        // object keeps the service's index when that slot holds the service's current item,
        // otherwise it searches the new list by item, then by URI. Example: the service's slot 4
        // holds Y but its current item is X, and X sits at 6 in the new list, so index 6 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.nextSequenceNumber();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Without a menu yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is always cleared, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service holds this list, it loads duration,
     * position and title from the service, showing "0:00" for -1 values, and starts the
     * once-a-second progress ticker if playing. The title is replaced only when there is no title
     * view, no status, or the no-track text, so an error message stays. Otherwise every control is
     * reset to idle.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean active = (audioService != null && isPlaylistOnService());
            if (active) {
                seekBar.setEnabled(true);
                boolean playingActiveTrack = audioService.hasCurrentTrack();
                if (playingActiveTrack) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistOnService()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the list from its JSON file if it is no older than maxAge; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.action.LOAD",
                null, this, Audio199122_PlaylistManager.class);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                "Audio199122_playlist.json");
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The current list goes to the manager through its static setter before the SAVE request
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.alratec.inc.canto.de.azulao.Audio199122.PlaylistManager.action.SAVE",
                null, this, Audio199122_PlaylistManager.class);
        serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME",
                "Audio199122_playlist.json");
        Audio199122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service supplies the path that is
     * checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the cache service's record for each track in line with the files on disk and the
     * player's state, returning whether anything changed. The activity field must be set before
     * execute, since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199122 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With no network the file check is skipped and every file counts as absent;
                // tracks in QUEUED state are downloaded only over Wi-Fi.
                boolean shouldLimitData = !NetworkUtils.isAvailable();
                boolean shouldLimitDownloads = !NetworkUtils.isWifi();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean playlistOnAudioService = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    if (playlistOnAudioService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, no item here is treated as the
                        // current track.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // A cached entry whose file is absent is unpinned. A DOWNLOADED entry
                            // is pinned when its file exists, otherwise set back to READY.
                            if (activity.cacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = !shouldLimitData
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        changed = true;
                                        activity.cacheService.setPinned(cacheUri, false);
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = !shouldLimitData
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    changed = true;
                                    if (fileExists) {
                                        activity.cacheService.setPinned(cacheUri, true);
                                    } else {
                                        activity.cacheService.setState(cacheUri,
                                                CacheItem.CacheState.READY);
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                boolean shouldDownLoad = !shouldLimitDownloads
                                        && state == CacheItem.CacheState.QUEUED;
                                if (shouldDownLoad) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistOnAudioService || !isCurrentItem)) {
                                    // Only the service's current track may stay marked as playing.
                                    changed = true;
                                    activity.cacheService.setState(cacheUri,
                                            CacheItem.CacheState.STOPPED);
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistOnAudioService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(cacheUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(cacheUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.cacheService.setState(cacheUri,
                                            CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; an existing cached file skips
                    // the rest of that item.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (activity.cacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = !shouldLimitData
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    changed = true;
                                    activity.cacheService.setPinned(cacheUri, false);
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = !shouldLimitData
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    changed = true;
                                    if (fileExists) {
                                        activity.cacheService.setPinned(
                                                cacheUri, true);
                                    } else {
                                        activity.cacheService.setState(
                                                cacheUri, CacheItem.CacheState.READY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultBool = (Boolean) result;
            if (!isCancelled()) {
                if (resultBool && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null while
     * unbound; serviceBound tells which.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This screen's list; after onServiceConnected or a sync it can be the very object the service
     * holds.
     */
    private Playlist playlist;

    /**
     * True when the track resources need expanding by the playlist manager; saved and restored
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready, then the flag
     * is cleared.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;

    private int controlsColor;
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * The item whose info lookup is running; it is saved in the bundle so the lookup can resume
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * URI of the last stream whose metadata fetch failed; volatile so a write from a metadata
     * callback is seen by the UI thread.
     */
    volatile String lastBadHtml;

    int appLabelRes = -1;
    /**
     * Both hold -1 when no permission flow is pending; otherwise the menu group and the track
     * index, kept across dialogs, the permission prompt and the settings screen.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;

    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so quick repeated toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared once unbound, so onStart and playTrackAt never
     * bind twice.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheListener cacheListener;
    /**
     * UI elements
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Null until the menu is created, or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Broadcast Receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * UI booleans
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its contents; both closing paths of the dialog
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * These flags gate which context-menu items are added and whether the share action appears in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blink control for the current time text while playback is paused.
     */
    private boolean titleBlinkOn = false;

    /**
     * Used for dialog to get & display metadata
     */
    int trackInfoScrollY;
    /**
     * Values the info dialog shows; they are filled by showTrackInfo, read by onPrepareDialog and
     * kept in the bundle across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    MetadataTask infoTask;
    private View trackInfoView;
    /**
     * Each tick flips the current time view between visible and invisible; it is started when
     * playback pauses and stopped by resetTitleBlink. Ticks do nothing until that view has been
     * looked up.
     */
    private Blinker titleBlinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Created with the activity, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track requested through the start intent, -1 for none; consumed by updateAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the seek bar and time once, then re-posts itself after 1000 ms while the service is
     * playing; it stops when playback stops or there is no seek bar or service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        return;
                    }
                }
            }
        }
    };

    /**
     * SEQUENTIAL and any other value restore the default icon in the dim iconColor; SHUFFLE keeps
     * the current drawable and tints it with textColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon dimmed; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS shows
     * the plain icon tinted with textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(
                            textColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Playing counts only when the service holds this list; then pause is shown and play hidden,
     * otherwise the reverse.
     */
    private void setPlayButtonState(boolean on) {
        boolean isPlaying = on && isPlaylistOnService();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Cached as well; the blinker and resetTitleBlink also use this view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText always contains the latest status text,
     * whether it's displayed in the UI or not.
     */
    private String statusText;

    /**
     * The title view is looked up again after onStop or playTrackAt clear it; the text is stored
     * even when no view exists.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only acts once the current time view has been looked up, and leaves it visible.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type name reported for analytics.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
