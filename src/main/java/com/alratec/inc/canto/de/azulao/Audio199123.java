/*
 * Android screen that lists an audio playlist, drives playback through a bound AudioService, and
 * lets the user share a track, view its info, or set it as a ringtone, notification or alarm
 * sound. onCreate builds the playlist straight from resource arrays, or, when those resources mark
 * it expandable, asks Audio199123_PlaylistManager to load a saved copy, and
 * PlaylistManagerReceiver later swaps in the loaded or expanded list. onStart binds the service
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so click handlers, receivers and service connections all share the playlist, audioService
 * and cacheService fields. Button presses and menu choices become Intents sent to AudioService
 * with startService, and the service's broadcasts update the seek bar, title and play/pause
 * buttons. Track info is fetched by a metadata task that onPrepareDialog starts, and the dialog's
 * text is kept across recreation in the saved instance state.
 */
package com.alratec.inc.canto.de.azulao;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the playback buttons and as the adapter's row-click and
 * row-context-menu callback, so every user action on this screen arrives at this one instance.
 */
public class Audio199123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean audioEnabled = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentActivityHelper parentReachability = new AndromoActivity.ParentActivityHelper();

	/**
	 * Ids for the two managed dialogs; showing DIALOG_GETTING_TRACK_INFO is what starts a metadata
	 * lookup, in onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Last text passed to setTrackTitle; saved in the instance state, and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Background color of the music controls, set only when onToolbarSwatchReady receives a value
	 * other than -1.
	 */
	private int swatchColor;
	/**
	 * Set by cacheServiceConnection while the cache service is connected, cleared on disconnect.
	 */
	private boolean cacheBound;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown by the adapter; replaced whole when the manager reports a loaded or expanded
	 * playlist, and replaced by the service's own instance on connect when both describe the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * Held only while needRefresh keeps the refresh item in the menu; when null,
	 * start/stopRefreshAnimation fall back to recording the request in progressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * Looked up lazily and reused; updatePlayPauseButtons keeps exactly one of the two visible
	 * when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request to play from index 0 once the playlist and service are both ready; consumed and
	 * cleared by updatePlaylistAdapter or onServiceConnected.
	 */
	private boolean startFromFirst;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configurationChanging;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item. Kept in the saved state so
	 * the request survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true for expandable playlists, which can be reloaded
	 * from the manager.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays; gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Context menu options.
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Activity menu options.
	private boolean shareActionVisible = true;

	/**
	 * Starting tint used until applyThemeColors resolves a color from the toolbar theme;
	 * secondaryColor is recomputed from primaryColor there.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Obtained through the binder in serviceConnection; null before the first connection and
	 * cleared in onDestroy, so most uses check it first.
	 */
	private AudioService audioService;
	/**
	 * Assigned only by cacheServiceConnection; when it is null the cache actions fall back to
	 * sending Intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * bindRequested marks a bindService call whose connection may not have arrived yet; with
	 * serviceBound it stops onStart from binding twice and makes onStop unbind in either state.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;

	/**
	 * Each receiver is non-null exactly while registered: created in onStart and set back to null
	 * after unregistering in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private CacheListener cacheListener;

	/**
	 * Looked up lazily; trackTitleView and seekBar are reset to null in onStop so the next use
	 * finds the current views again, and clearing trackTitleView lets refreshPlaybackUi overwrite
	 * the title.
	 */
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	// View holding the track info.
	View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until its OK or cancel; saved so a recreated
	 * activity knows the dialog is open and loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	// Text shown in the track info dialog and its scroll position.
	int trackInfoScrollY;
	/**
	 * Filled when a lookup finishes and read by onPrepareDialog; a null or empty value hides that
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Request codes for the sound type chosen from the context menu.
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The same three values double as permission request codes, so onRequestPermissionsResult maps
	 * each grant back to its RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Remember which sound type and row a permission request is for; -1 means nothing pending.
	 * Reset after a result, a refusal or a cancelled dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; kept apart
	 * from the values 1 to 3 used for permissions.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused, so a new showToast message replaces the text of the visible toast
	 * instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Display rotation recorded in onCreate; stays -1 if no display is available.
	 */
	private int lastRotation = -1;

	/**
	 * -1 means the label resource has not been resolved yet. onCreate() resolves it only once.
	 */
	int appLabelRes = -1;
	/**
	 * Track index taken from the launching Intent's "AutoPlayTrack" extra on a fresh start only;
	 * -1 means none, and it is reset to -1 once the play request has been handled.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return parentReachability.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities that may act as parent, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio199123_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
	 * saved state, then either builds the playlist at once or asks the manager to load it. The
	 * content view is set by the base class, which calls setContentView() below before the lookups
	 * here can succeed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio199123_activity_title);

		// Inflating the stub swaps in the music_controls layout, which must happen before the
		// button lookups below; NO_ID leaves the inflated root's own id unchanged.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each lookup tolerates a missing view, so a layout without a given button simply gets no
		// listener for it.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the calls below dereference it without a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
		// relayout of itself on updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppLabel.getLabelRes(this);
		}

		// Becomes true only when a lookup was in progress at save time; it forces a fresh playlist
		// load below.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restores the uri of the last stream whose lookup failed, so hasNewHtml keeps
			// skipping it after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info lookup was in progress, so loadPlaylist()
			// below asks for a fresh copy.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Reapplying the saved title keeps the now-playing text visible across rotation until
			// the service reports again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags are restored here and, below, recomputed only on a fresh start, so a
			// recreated activity keeps the values it had.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a recreated activity does not trigger the auto-play a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Fresh and recreated activities both start with no pending request to play from the first
		// track.
		startFromFirst = false;

		// If the Audio199123_PlaylistManager has not been created yet, either load the
		// persisted playlist or build one from the resources.

		if (!Audio199123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio199123_track_types, R.array.Audio199123_track_files);

			if (playlistExpandable) {
				// We'll still need a refresh after we've finished loading the
				// persisted playlist.

				needRefresh = true;

				// The maximum age sent with the load request: 0 while track info is showing or
				// being fetched, otherwise AlarmManager.INTERVAL_DAY, which is 86,400,000 ms.
				long maxAge = 0;
				if (!gettingTrackInfo && !showingTrackInfo) {
					maxAge = AlarmManager.INTERVAL_DAY;
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from the resource arrays, with the same
				// path and id that expandPlaylist uses, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio199123/playlist_673196_633959_199123";
				builder = builder.addTracks(this, R.array.Audio199123_track_files,
						R.array.Audio199123_track_titles,
						R.array.Audio199123_track_descriptions,
						R.array.Audio199123_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, so the list starts in the
				// user's last chosen order and mode.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.id = getClass().getName();

				playlist = builder.build();

				updatePlaylistAdapter();
			}
		} else {
			// On a fresh start the expandability is computed here; after recreation the restored
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio199123_track_types, R.array.Audio199123_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion keeps the refresh animation going, or defers it through
			// progressWhenReady until the menu exists.
			if (Audio199123_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Keep track of the current rotation.

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// lastRotation stays -1 if the window manager returns no display.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the theme colors to the playback controls.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the controls. Passing -1 takes the active
	 * color from the toolbar theme; note that opaque white is also -1 as an int and takes the same
	 * path. The transport buttons, title and times get the primary color, while the shuffle and
	 * repeat indicators get the secondary one until their update methods recolor them by mode.
	 */
	private void applyThemeColors(int primaryColor) {
		// A primaryColor of -1 means the color is taken from the toolbar theme.

		if (primaryColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute the earlier primaryColor, at first the field
			// default, is kept.
			if (toolbarThemeResId != 0) {
				this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// The secondary color is derived from the toolbar theme, if there is one.

		secondaryColor = this.primaryColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Both indicators start in the secondary tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to the primary tint when a mode is on.
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Called by the base class with colors taken from the toolbar; a swatch of -1 leaves the
	 * controls' background as it is, and the primary color is forwarded, where -1 again means the
	 * toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to AudioService if no bind is in progress, registers the three receivers, and
	 * refreshes the controls. The service may not be connected yet, so onServiceConnected
	 * refreshes them again once it is.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart before the connection callback does not
			// bind again.
			bindRequested = true;

			// Bound with BIND_AUTO_CREATE so the service is created if it is not already running;
			// the START action and player type 0 travel in the binding Intent.
			Intent serviceIntent = new Intent("com.alratec.inc.canto.de.azulao.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Receivers listen for interesting broadcasts.  We register them
		// in onStart() and unregister them in onStop().

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio199123_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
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

	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		configurationChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Saves the playlist, then cancels the cache task, unbinds, unregisters the receivers, drops
	 * cached views and stops the refresh animation. Saving comes first because savePlaylist hands
	 * the current playlist object to the manager.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved to the manager's file unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio199123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even if the connection callback never arrived, since bindService was already
		// called once bindRequested is set.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next onStart and refreshPlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
	 * carrying this screen's path, id and modes is set as the manager's current playlist first,
	 * the Intent carries the resource ids and file name, and the result comes back as a
	 * PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver. SAVE_AFTER_EXPANDING asks the
	 * manager to store the result too.
	 */
	private void expandPlaylist() {
		// Built on the application context, so the Intent does not keep a reference to this
		// activity.
		Intent intent = new Intent("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199123_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio199123/playlist_673196_633959_199123";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.id = getClass().getName();

		Audio199123_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199123_track_files);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199123_track_titles);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199123_track_descriptions);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199123_track_types);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME", "Audio199123_playlist.json");
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, scrolls to the saved position, then handles any
	 * pending auto-play. For example with autoPlayTrack 3 the track is played if the service is
	 * stopped, or paused on a different playlist; if it is playing, or paused on this playlist,
	 * nothing starts. Either way autoPlayTrack goes back to -1.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199123));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by saveListPosition; 0 when nothing was saved yet.
			int currentIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		// Auto-play needs both a playlist and a connected service; if either is missing, the
		// requests stay set for onServiceConnected to handle.
		if (playlist != null && audioService != null) {

			// If a track was requested for auto play, play it unless the service is
			// busy with the same playlist.  Likewise when asked to start from the
			// first track.

			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playFromPosition(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (startFromFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playFromPosition(0);
				}
			} else {
				// With nothing requested, startFromFirst is already false, so there is nothing to
				// clear.
				return;
			}

			startFromFirst = false;
		}
	}

	/**
	 * Row tap callback from the adapter; negative positions, such as RecyclerView.NO_POSITION, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playFromPosition(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index to position, then, if the adapter has an item there and the
	 * service is connected, gives the service this playlist with resume turned off and sends the
	 * play action with the track index. Clearing trackTitleView lets the following refresh replace
	 * the title. Without a service only the local index changes.
	 */
	private void playFromPosition(int position) {
		AudioItem clickedItem = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		clickedItem = adapter != null ? adapter.getItem(position) : null;

		if (clickedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setResumeEnabled(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				trackTitleView = null;

				// If the connection was lost, binding again with the same Intent makes
				// onServiceConnected refresh the controls when it arrives.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Returns the preferences that hold the player's shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.alratec.inc.canto.de.azulao.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then stores it
	 * with commit(), which writes synchronously. getRepeatMode reads the stored name back with
	 * valueOf. A null or empty message shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update the playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies a shuffle mode locally and to the service's playlist, updates the indicator and
	 * stores the mode name for getShuffleMode. Turning SHUFFLE on reorders the lists at once;
	 * SEQUENTIAL only changes the mode.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the Service's playlist too, if we have one.

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the Service's playlist unless it is identical to the local one.

				boolean sameList = playlist != null ? svcPlaylist.hasSameOrder(playlist) : false;
				if (!sameList) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Retrieves the current repeat mode setting from the user's device preferences.
	 *
	 * @return The repeat mode set by the user, or, if none has been set, the
	 * default repeat mode OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Use the preferences first, then the playlist, then the Service.

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Retrieves the current shuffle mode setting from the user's device preferences.
	 *
	 * @return The shuffle mode set by the user, or, if none has been set, the
	 * default shuffle mode SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Use the preferences first, then the playlist, then the Service.

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as with an empty list, together with
	 * the playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", currentIndex);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Inflates the options menu. Share is forced into the toolbar when shareActionVisible; the
	 * refresh item is kept only when needRefresh, and if a refresh animation was requested earlier
	 * it is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the radio items that match the stored shuffle and
	 * repeat modes, so the menu reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mode = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
					default:
						mode = subMenu.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						mode = subMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						mode = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}

				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar and overflow actions. handled stays false for the shuffle items, so
	 * those also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text prefers what the service is playing, skipping the no_track
				// placeholder and adding the item's link; without a current service track it uses
				// the playlist's current item. With nothing found, it falls back to "listening to"
				// plus the app label.
				String details = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					final String currentlyPlaying = audioService.getNowPlayingText();

					if (currentlyPlaying != null && currentlyPlaying.length() > 0 && !currentlyPlaying.equals(getString(R.string.no_track))) {
						details = getString(R.string.listening_to, currentlyPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink()) {
						if (details.length() > 0) {
							details += " ";
						}
						details += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					details = getShareText(playlist.getCurrentItem());
				}
				String description = details.length() == 0 ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes)) : details;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Repeat changes need a playlist; without one the item is left to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saving the position first lets updatePlaylistAdapter scroll back to it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service is connected, a local playlist exists and the service's playlist
	 * is the same one; most playback controls depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a row's context menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected decodes. The ringtone entry appears only on devices
	 * with telephony, and the track info entry only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the row position taken from the item id;
	 * an id of View.NO_ID, or an unknown group, goes to the base class. Groups 1 to 3 set a system
	 * sound, 4 shares, 6 shows info, and 11 to 19 work on the cache or on playback of that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedPosition = item.getItemId();
		if (selectedPosition != View.NO_ID) {

			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						// Setting a sound needs permission to write system settings first, then
						// storage permission; requestWriteSettings continues through
						// onActivityResult back into setSoundWithPermission.
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_RINGTONE, selectedPosition);
						} else {
							requestWriteSettings(REQUEST_SET_RINGTONE, selectedPosition);
						}
					}

					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_NOTIFICATION, selectedPosition);
						} else {
							requestWriteSettings(REQUEST_SET_NOTIFICATION, selectedPosition);
						}
					}

					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_ALARM, selectedPosition);
						} else {
							requestWriteSettings(REQUEST_SET_ALARM, selectedPosition);
						}
					}

					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem clickedItem = playlist.getItem(selectedPosition);
							if (clickedItem != null) {
								String details = getShareText(clickedItem);
								// An empty share text falls back to "listening to" plus the app
								// label, as in the toolbar share.
								String description = details.length() == 0 ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes)) : details;

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}

					break;
				}

				case 6: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The chosen item is left in pendingItem, and showing the progress
							// dialog makes onPrepareDialog start the lookup for it.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case 11: {
					if (playlist != null) {
						final AudioItem cacheItem = playlist.getItem(selectedPosition);
						// Only remote, non-live items can be downloaded to the cache.
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent from matching one made
							// earlier for another track, since flags 0 would otherwise reuse that
							// one unchanged.
							int requestCode = RequestCodes.next();
							String pendingTitle = cacheItem.title;
							Intent intent = new Intent("com.alratec.inc.canto.de.azulao.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", selectedPosition);
							intent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_MANAGER_PREFIX", Audio199123_PlaylistManager.getActionPrefix());
							if (pendingTitle != null && !pendingTitle.isEmpty()) {
								intent.putExtra("com.alratec.inc.canto.de.azulao.extra.TITLE", pendingTitle);
							}
							Intent intentPlaylistLoaded = Audio199123_PlaylistManager.createLoadIntent(this, "Audio199123_playlist.json");
							// A second PendingIntent, with its own request code, carries the
							// manager's load request along with the play request.
							intent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentPlaylistLoaded, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// A connected cache service is called directly; otherwise a
								// DOWNLOAD Intent with AUTOPLAY set carries the play PendingIntent
								// to the service.
								if (cacheService != null) {
									cacheService.downloadFile(cacheItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", cacheItem.uri);
									downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(selectedPosition);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
							String slug = cacheItem.uri;
							if (cacheService != null) {
								cacheService.download(slug);
							} else {
								Intent downloadIntent = new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", slug);
								downloadIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(selectedPosition);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				}

				case 14: {
					playFromPosition(selectedPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					playFromPosition(selectedPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					if (audioService != null && playlist != null) {
						// Pause and stop apply only when the row is the current track of the
						// playlist the service is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 18: {
					if (audioService != null && playlist != null) {
						boolean affectedService = false;

						// For the playing track the service seeks to 0 and the cached progress is
						// reset; for another track only the cached progress is reset. Rows are
						// redrawn only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedPosition), 0);
							}
							affectedService = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selectedPosition), 0);
							affectedService = true;
						}

						if (affectedService) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(selectedPosition);
						if (cacheItem != null) {
							if (cacheService != null) {
								// Without a connected cache service, deletion is requested with a
								// DELETE Intent instead.
								cacheService.deleteCachedFile(cacheItem.uri);
							} else {
								Intent deleteFromCacheIntent = new Intent("com.alratec.inc.canto.de.azulao.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteFromCacheIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.FROM_URI", cacheItem.uri);
								startService(deleteFromCacheIntent);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the chosen track as a system sound once storage permission is held. Otherwise it asks
	 * for permission and keeps the request in the pending fields.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Without storage permission, the rationale dialog is shown when the platform asks for it,
		// and its positive button requests permission using pendingRequestCode so the grant maps
		// back to the sound type. Otherwise permission is requested directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio199123.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission held, the request code picks the RingtoneManager type; any other
			// code applies nothing. The pending fields are cleared either way.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE: {
					applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SET_NOTIFICATION: {
					applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SET_ALARM: {
					applyRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling with
	 * back or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Applies the sound for the row saved in pendingPosition when the first result is a grant. An
	 * empty result array, as when the request is interrupted, applies nothing, and the pending
	 * fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Stores the pending request and explains why write-settings access is needed. The positive
	 * button opens the system screen for this package, whose result comes back to
	 * onActivityResult; any other answer clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alratec.inc.canto.de.azulao"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	// Track info retrieval.  metadataTask holds the running task and
	// pendingItem the item whose info is being retrieved.

	MetadataTask metadataTask;
	/**
	 * lastBadHtml holds the uri of the last stream whose lookup failed; it is volatile because the
	 * metadata callbacks write it, and they post UI work to uiHandler rather than touching views
	 * directly.
	 */
	AudioItem pendingItem;
	volatile String lastBadHtml;


	/**
	 * Called from the stream lookup's callback. The task fields are cleared on the calling thread,
	 * and the dialog work is posted to uiHandler. info is compared with PlaylistItemInfo.empty()
	 * by reference.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistItemInfo info) {

		// The retrieval task has finished.

		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					// Remove the progress dialog.

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (info != null && info != PlaylistItemInfo.empty()) {
						String newline = System.getProperty("line.separator");

						// Title: track title, blank line, song title
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Shoutcast info:
						// {status}
						// Current listeners
						// Peak listeners
						// Max listeners
						// Bitrate
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when uri differs from the last uri whose lookup failed; null gives false. For example,
	 * after a failure on uri A, hasNewHtml(A) is false and hasNewHtml(B) is true.
	 */
	private boolean hasNewHtml(String uri) {
		boolean isNew = false;

		if (uri != null) {
			isNew = !uri.equals(lastBadHtml);
		}

		return isNew;
	}

	/**
	 * Creates the two managed dialogs once; the Activity keeps them until removeDialog.
	 * trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll offset. Both the OK button and cancelling clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog
				// so it is built fresh next time; with no task running, nothing is done.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including when the Activity restores one after
	 * recreation. For track info it fills each section from the saved strings; for the progress
	 * dialog it starts the lookup for pendingItem, so a restored pendingItem starts a fresh
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, separator and text are shown or hidden together, depending
			// on whether its string is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the view's queue so the saved offset is applied after the
							// new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams use StreamMetadataTask unless the last lookup for the same uri
				// failed, in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;

						final StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
							@Override
							public final void onInfo(String integrationType, PlaylistItemInfo info) {
								lastBadHtml = null;
								showTrackInfo(item, info);
							}

							@Override
							public final void onError(String errorMessage) {
								lastBadHtml = item.uri;
								metadataTask = null;
								pendingItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											Toast.makeText(Audio199123.this, getString(R.string.failed_to_get_metadata, item.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, PlaylistItemInfo.empty());
					}
				} else {
					// Files use the metadata callback: success fills artist, album and year and
					// opens the info dialog; failure shows a toast. Both clear the task state
					// before posting the UI work.
					pendingItem = item;

					final MetadataCallback callback = new MetadataCallback() {
						@Override
						public final void onMetadata(final AudioMetadata audioMetadata) {
							metadataTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoArtist = audioMetadata.getArtist();
										trackInfoAlbum = audioMetadata.getAlbum();
										trackInfoYear = audioMetadata.getYear();
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public final void onError(final String errorMessage) {
							metadataTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(Audio199123.this, getString(R.string.failed_to_get_metadata, item.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
						try {
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty; for example folder "music" and uri "a.mp3" give
							// "music/a.mp3".
							String slug = item.uri;
							String base = playlist != null ? playlist.folder : null;
							if (base != null && !"".equals(base)) {
								slug = base + "/" + slug;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(slug)});
						} catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(Audio199123.this, getString(R.string.failed_to_get_metadata, item.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						metadataTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item the progress dialog has nothing to wait for and is removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Return from the system write-settings screen: if writing is now allowed and a request is
	 * pending, it moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Determines if a device has the capability to set a ringtone.
	 *
	 * @return true if the device can set a ringtone, false otherwise.
	 */
	private boolean hasTelephony() {
		boolean canSetRingtone = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				canSetRingtone = false;
			}
		}

		return canSetRingtone;
	}

	/**
	 * Checks each precondition in turn and explains the first one that fails with a toast: mounted
	 * external storage, a playlist, a valid row, a non-live track, and telephony when the type is
	 * a ringtone. Only then is SetRingtoneService started with the item, the playlist folder and
	 * the type; SetRingtoneReceiver is registered for that service's result actions.
	 */
	private void applyRingtone(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alratec.inc.canto.de.azulao.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Readable name of a RingtoneManager type for the toasts; any other value throws
	 * IllegalArgumentException, and the callers pass only the three types.
	 */
	private String getSoundTypeName(int type) {
		String ringtoneType;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneType = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneType = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneType = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return ringtoneType;
	}

	/**
	 * Builds the "listening to" text for an item. A titled item gets its available album, artist
	 * and year in parentheses, then its link. For example title "Song" with only artist "B" and a
	 * link L gives "Song (B) L". An untitled item uses its uri, and a null item gives an empty
	 * detail inside the same string.
	 */
	private String getShareText(AudioItem audioItem) {
		String details = "";

		if (audioItem != null) {
			String newDetails = audioItem.title;

			if (newDetails != null && newDetails.length() > 0) {
				String albumText = audioItem.album;
				String artistText = audioItem.artist;
				String yearText = audioItem.year;

				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					newDetails += " (";

					if (hasAlbum) {
						newDetails += albumText;
						if (hasArtist) {
							newDetails += ", " + artistText;
						}
						if (hasYear) {
							newDetails += ", " + yearText;
						}
					} else if (hasArtist) {
						newDetails += artistText;
						if (hasYear) {
							newDetails += ", " + yearText;
						}
					} else if (hasYear) {
						newDetails += yearText;
					}

					newDetails += ")";
				}

				if (audioItem.hasLink()) {
					if (newDetails.length() > 0) {
						newDetails += " ";
					}

					newDetails += audioItem.uri;
				}

				details = newDetails;
			} else {
				newDetails = audioItem.uri;
				if (newDetails != null && newDetails.length() > 0) {
					details = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, details);
	}

	/**
	 * Handles the playback control buttons. Play hands this playlist to the service and starts the
	 * current index, or 0 without a playlist. Previous and next go through the service when it
	 * plays this playlist; otherwise they only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view; without the menu item yet, it records the request in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if the item exists and clears any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	// Managing playlist state

	/**
	 * Queries the Audio Service to update the playback controls.
	 */
	private void refreshPlaybackUi() {

		// If we aren't playing the current playlist, disable the seek bar,
		// show the play button and clear the track title and times.

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, no text is set or the
					// text is the no_track placeholder, so a newer NOW_PLAYING text is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Post this to take effect in a second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Installing the listener on each refresh replaces the previous one. Only user
				// drags seek, and only while the service plays this playlist; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.action.LOAD", null, this, Audio199123_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME", "Audio199123_playlist.json");
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the current playlist to the manager through its static field before sending SAVE, so
	 * the manager finds it there when the Intent arrives.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.action.SAVE", null, this, Audio199123_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.FILENAME", "Audio199123_playlist.json");
		Audio199123_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Matches the Service's playlist to the given one, keeping the Service's
	 * current track selected, and hands the playlist to the Service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.nextSequenceNumber();
				if (!svcPlaylist.isIdentical(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int priorPosition = svcPlaylist.getCurrentIndex();
					if (priorPosition == -1 || !AudioItem.areSame(svcPlaylist.getItem(priorPosition), audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							priorPosition = newPlaylist.indexOf(svcItem);
							if (priorPosition == -1) {
								priorPosition = newPlaylist.indexOfUri(svcItem.uri);
							}
						} else {
							priorPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(priorPosition)) {
						newPlaylist.setCurrentIndex(priorPosition);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * False without a cache service or a file name; otherwise checks that the file exists at the
	 * path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// Updating the UI with the current state

	/**
	 * Shows the pause button while playing the current playlist and the play
	 * button otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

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
	 * Updates the shuffle indicator to reflect the given mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat indicator to reflect the given mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Displays a message as a Toast.
	 *
	 * @param message The text to display.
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

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Restores the current-time view to visible so a blink is never left in its hidden phase.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinking the current time while paused, updating audio progress
	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible; started when playback
	 * pauses and stopped by stopTitleBlink.
	 */
	private Blinker titleBlinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (titleBlinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Created with the activity on the main thread, so work posted here from the metadata
	 * callbacks runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Updates the seek bar and current time, then reschedules itself one second later while the
	 * service is playing; it stops once playback stops or onStop clears seekBar. A position of -1
	 * is passed to setProgress, which clamps it to the bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Post this to take effect in a second.

						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Helper Classes

	/**
	 * Receives playback broadcasts from the AudioService and updates the UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.alratec.inc.canto.de.azulao.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.alratec.inc.canto.de.azulao.extra.STATE");
					intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.PLAYER_TYPE", 0);
					// valueOf maps the broadcast's state name to the enum; Preparing resets
					// progress, Playing refreshes everything, Paused starts blinking, and Stopped
					// clears the position.
					AudioService.State playerState = AudioService.State.valueOf(state);

					switch (playerState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopTitleBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}

						case Playing: {
							refreshPlaybackUi();

							updatePlayPauseButtons(true);
							stopTitleBlink();
							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);

							if (titleBlinker != null) {
								titleBlinker.start();
							}
							break;
						}

						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopTitleBlink();

							// A stopped player empties the title unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.alratec.inc.canto.de.azulao.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.alratec.inc.canto.de.azulao.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.alratec.inc.canto.de.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.alratec.inc.canto.de.azulao.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while stopped, new text is
					// replaced with an empty title unless the placeholder is already shown.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.State state = audioService.getState();
						if (state == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					// Just update the text in the now-playing display.

					setTrackTitle(nowPlayingText);
				} else if ("com.alratec.inc.canto.de.azulao.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.alratec.inc.canto.de.azulao.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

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
	 * Takes the manager's results. A loaded or expanded playlist replaces the local one with the
	 * stored shuffle and repeat modes applied, is synced to the service and shown. A failed load
	 * starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service's
				// list with the old local one; a service with no playlist also counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio199123_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved back straight away, while the expanded branch below
					// does not save, leaving that to the SAVE_AFTER_EXPANDING request.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No persisted playlist could be loaded, so expand it instead.

				expandPlaylist();
			} else if ("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio199123_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.alratec.inc.canto.de.azulao.Audio199123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.alratec.inc.canto.de.azulao.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Services and Pending Intents

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to LocalBinder and the service read from its serviceRef; the
			// checks below allow for it being null.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Make sure that our playlist, if we have one, is being
			// handled by the Service.

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// Start the requested track, if any.

				if (autoPlayTrack >= 0) {
					playFromPosition(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				} else if (startFromFirst) {
					playFromPosition(0);
					startFromFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service on connect and points it at its data files; a disconnect clears
	 * cacheBound and the listener.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Audio199123_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Brings the cache service's per-track states in line with the files on disk and with what is
	 * playing, then redraws the rows if anything changed. activity must be set before execute,
	 * since doInBackground reads it at once. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio199123 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean needsUpdate = false;

			if (playlist != null && activity.cacheService != null) {
				final boolean networkAvailable = NetworkUtils.isAvailable();
				final boolean onWifi = NetworkUtils.isWifi();

				if (activity.audioService != null) {
					final boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different playlist the comparison item is AudioItem.empty(), which the
					// rows are matched against instead of a real current item.
					final AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int index = 0, limit = activity.playlist.size(); index < limit && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String slug = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.isTracked(slug)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(slug);

								// Drop the downloaded flag of items whose cached file is gone.

								if (cacheItem.cached) {
									// The downloaded flag is kept only when both checks hold, the
									// network check and the file still existing. Otherwise
									// the flag is cleared.
									if (!(networkAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(slug, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(slug, true);
									} else {
										activity.cacheService.setState(slug, CacheItem.CacheState.READY);
									}

									needsUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Start queued downloads, and mark items that are no
								// longer playing as stopped.

								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem)) {
									activity.cacheService.setState(slug, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other service
							// state the item is skipped without marking an update.
							if (playlistIsCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(slug, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(slug, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(slug, CacheItem.CacheState.PAUSED);
								}

								needsUpdate = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded and pinned flags are reconciled;
					// playback states are left alone.
					for (int index = 0, limit = activity.playlist.size(); index < limit && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String slug = item.uri;

							if (activity.cacheService.isTracked(slug)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(slug);

								if (cacheItem.cached) {
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(slug, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(slug, true);
									} else {
										activity.cacheService.setState(slug, CacheItem.CacheState.READY);
									}
								}

								needsUpdate = true;
							}
						}
					}
				}
			}

			// The change flag is returned boxed and unboxed again in onPostExecute.
			return new Boolean(needsUpdate);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean needsUpdate = ((Boolean) result).booleanValue();

			// A cancelled task does not touch the list, even though onPostExecute still receives
			// its result.
			if (!isCancelled()) {
				if (needsUpdate && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
