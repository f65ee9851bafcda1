/*
 * Runs the same user-level checks against three playlist screens, each opened by clicking its row
 * in MainActivity's list, with the real AudioService bound. open builds the screen from the intent
 * MainActivity started, and close tears it down. In between, idle advances the main looper and
 * hands the screen's AudioService start intents to the bound service by calling onStartCommand
 * directly, keeping other started services in otherServices. Helpers read the service and playlist
 * from the screen's private fields by reflection, so every screen class must declare fields named
 * audioService and playlist. Two tests start a local HttpServer to answer requests for a track
 * address.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen, opened from MainActivity's list and driven by the real
 * AudioService. Parameters: the screen's class name and its row in MainActivity. The tests use only
 * what the screens share: ids, strings, intents and the screen's track arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /**
   * Package prefix, joined to screen class names and to action and extra keys.
   */
  private static final String P = "com.alratec.inc.canto.de.azulao.";

  /**
   * Each pair is a screen's simple class name and the row in MainActivity's list that opens it;
   * the name labels the run.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] { { "Audio199120", 0 }, { "Audio199122", 1 }, { "Audio199123", 2 } });
  }

  private final String screen;
  private final int row;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Started service intents not aimed at AudioService, in start order; the ringtone test reads
   * them.
   */
  private final List<Intent> otherServices = new ArrayList<>();
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private String[] titles;
  private String[] descriptions;

  public ScreenTest(String screen, int row) {
    this.screen = screen;
    this.row = row;
  }

  @Before
  public void open() throws Exception {
    // Set before any screen is built and binds; close clears it again so later tests do not
    // inherit it.
    System.setProperty("robolectric.bindRealServices", "true");
    // Every track lasts 65 s and is prepared in 10 ms; track-info lookups run at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
    // AsyncTask work runs on the calling thread, so a lookup finishes inside the click that starts
    // it.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Resources res = app.getResources();
    // Arrays are found by name, such as Audio199120_track_titles; getIdentifier gives 0 when none
    // exists, and getStringArray then throws.
    titles = res.getStringArray(res.getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    descriptions = res.getStringArray(res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()));
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // The test checks that MainActivity asked for exactly this screen class, then builds the
    // screen from that same intent.
    shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(row);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(P + screen, intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
    activity = controller.get();
    idle();
  }

  /** Ends the screen, so its receivers leave the shared LocalBroadcastManager. */
  @After
  public void close() {
    controller.pause().stop().destroy();
    System.clearProperty("robolectric.bindRealServices");
  }

  /** Runs the main looper a little and hands the screen's started AudioService intents to the service. */
  private void idle() throws Exception {
    // 50 ms is longer than the 10 ms preparation delay set in open, so a track asked for is
    // prepared before checks run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    // Drains the started services in order; intents started while one is handled are picked up by
    // the same loop.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
        // The intent goes to the instance the screen holds, then the looper runs again so the
        // service's replies reach the screen.
        service().onStartCommand(i, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      } else {
        otherServices.add(i);
      }
    }
  }

  private AudioService service() throws Exception {
    // getDeclaredField sees only fields declared on the screen class itself, not inherited ones.
    Field field = activity.getClass().getDeclaredField("audioService");
    field.setAccessible(true);
    return (AudioService) field.get(activity);
  }

  /** The screen's own playlist item, for tests that give a track tags or an address. */
  private AudioItem item(int index) throws Exception {
    Field field = activity.getClass().getDeclaredField("playlist");
    field.setAccessible(true);
    return ((Playlist) field.get(activity)).getItem(index);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(int id) throws Exception {
    activity.findViewById(id).performClick();
    idle();
  }

  private void menu(int id) throws Exception {
    shadowOf(activity).clickMenuItem(id);
    idle();
  }

  private View row(int index) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Measuring and laying out at a 1080 by 1920 frame makes the adapter bind its holders;
    // findViewHolderForAdapterPosition gives null for an unbound row, and the next call would then
    // throw.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  /**
   * Collects the text of every TextView under view, depth first, each followed by a newline; a row
   * with a title and a description gives "title\ndescription\n".
   */
  private static String texts(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText() + "\n";
    }
    StringBuilder all = new StringBuilder();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      all.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return all.toString();
  }

  /** Long-presses a row and picks the context-menu entry with the given title. */
  private void contextItem(int index, int title) throws Exception {
    // Builds the row's context menu as a long press would and checks its header is the track title
    // before searching the entries.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(index).createContextMenu(menu);
    assertEquals(titles[index], menu.getHeaderTitle().toString());
    for (int i = 0; i < menu.size(); i++) {
      // Entries are matched by their shown title, so the first entry with that text is picked.
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
        activity.onContextItemSelected(menu.getItem(i));
        idle();
        return;
      }
    }
    throw new AssertionError("no menu entry " + activity.getString(title));
  }

  private void play(int index) throws Exception {
    row(index).performClick();
    idle();
  }

  private String sharedText() {
    // Consumes the next started activity, so each share must be read before the next one.
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  private String dialogText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void listShowsTheThreeTracks() {
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i] + "\n" + descriptions[i] + "\n", texts(row(i)));
    }
    assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void tapPlaysThatTrack() throws Exception {
    play(1);
    assertEquals(titles[1], text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertEquals(AudioService.State.Playing, service().getState());
    assertTrue(shown(R.id.pause) && !shown(R.id.play) && row(1).isActivated());
  }

  @Test
  public void playAndPauseButtons() throws Exception {
    play(0);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, service().getState());
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    click(R.id.play);
    assertEquals(AudioService.State.Playing, service().getState());
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
  }

  @Test
  public void nextAndPreviousMoveThePlayback() throws Exception {
    play(0);
    click(R.id.next);
    assertEquals(titles[1], text(R.id.track_title));
    click(R.id.prev);
    assertEquals(titles[0], text(R.id.track_title));
    assertEquals(titles[0], service().getCurrentItem().title);
  }

  @Test
  public void shuffleAndRepeatAreShownSavedAndRestored() throws Exception {
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_all);
    controller.pause().stop().destroy();
    open();
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void seekBarSeeks() throws Exception {
    play(0);
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    idle();
    assertEquals("0:30", text(R.id.time_current));
    assertTrue(Math.abs(service().getPosition() - 30000) < 1000);
  }

  @Test
  public void shareTellsWhatIsPlaying() throws Exception {
    play(2);
    menu(R.id.share);
    assertEquals(activity.getString(R.string.listening_to, titles[2]), sharedText());
  }

  @Test
  public void stopStopsThePlayback() throws Exception {
    play(0);
    menu(R.id.stop);
    assertTrue(service().isStopped() && shown(R.id.play) && !shown(R.id.pause));
    assertEquals("0:00", text(R.id.time_current));
  }

  /** Opens the track-info dialog of a track whose file carries the tags artist, album and year. */
  private void trackInfo(int index) throws Exception {
    // Every asset file descriptor maps to the one source key "asset", so the tags below answer for
    // whichever track file is opened.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    DataSource asset = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Azul");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Canto de Azul");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    contextItem(index, R.string.audio_context_menu_track_info);
    idle();
  }

  private void assertTrackInfo(int index) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The five dialog fields are joined with spaces, so one comparison covers title, description
    // and the three tags.
    assertEquals(titles[index] + " " + descriptions[index] + " Azul Canto de Azul 2024",
        dialogText(R.id.title_text) + " " + dialogText(R.id.description_text) + " " + dialogText(R.id.artist_text)
            + " " + dialogText(R.id.album_text) + " " + dialogText(R.id.year_text));
  }

  @Test
  public void trackInfoShowsTitleDescriptionAndTags() throws Exception {
    trackInfo(1);
    assertTrackInfo(1);
  }

  @Test
  public void unreadableTagsAreReportedButNotOnTheNowPlayingLine() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    // Every tag lookup on any asset now throws.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
    // Track 0 plays first, so the check at the end can show that the failed lookup for track 1
    // left the now-playing line alone.
    play(0);
    contextItem(1, R.string.audio_context_menu_track_info);
    if (screen.equals("Audio199123")) {
      // This screen reports the failure in a toast instead of showing the track's own info.
      assertEquals(activity.getString(R.string.failed_to_get_metadata, titles[1]), ShadowToast.getTextOfLatestToast());
    } else {
      assertEquals(titles[1] + " " + descriptions[1], dialogText(R.id.title_text) + " " + dialogText(R.id.description_text));
      assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }
    assertEquals(titles[0], text(R.id.track_title));
  }

  @Test
  public void rotationKeepsTheTrackInfoDialog() throws Exception {
    trackInfo(2);
    // The offset 7 must survive the recreate below.
    ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 7);
    activity = controller.recreate().get();
    // Android shows a managed dialog again after rotation; Robolectric's activity leaves it to us.
    activity.showDialog(2);
    idle();
    assertTrackInfo(2);
    assertEquals(7, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    // The next track's info opens at the top again. Robolectric prepares a managed dialog only when
    // it creates it, so the shown one is removed first.
    activity.removeDialog(2);
    trackInfo(0);
    assertEquals(0, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
  }

  @Test
  public void setAsRingtoneAsksForWriteSettingsAndStorageFirst() throws Exception {
    // Write-settings access is denied first, so the ringtone entry shows a dialog whose positive
    // button opens the system write-settings screen for a result.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    setCanWrite(false);
    contextItem(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // Access is granted before the result comes back; the screen then asks for storage permission,
    // and once that is granted the held ringtone request goes ahead.
    setCanWrite(true);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    contextItem(1, R.string.audio_context_menu_alarm_sound);
    // Two SetRingtoneService intents: the ringtone for track 0, carried through both grants, then
    // the alarm for track 1. Extra keys are the service class name, a dot and the key.
    assertEquals(2, otherServices.size());
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
    for (int i = 0; i < 2; i++) {
      Intent set = otherServices.get(i);
      assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
      assertEquals(titles[i], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
      assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }
  }

  @Test
  public void shareTrackFromTheContextMenu() throws Exception {
    contextItem(1, R.string.audio_context_menu_share);
    assertEquals(activity.getString(R.string.listening_to, titles[1]), sharedText());
    // Tags are set on the screen's own item, so the next share reads them from there.
    AudioItem item = item(1);
    item.artist = "Azul";
    item.album = "Canto";
    item.year = "2024";
    contextItem(1, R.string.audio_context_menu_share);
    // Audio199123 puts the album before the artist.
    String brackets = screen.equals("Audio199123") ? " (Canto, Azul, 2024)" : " (Azul, Canto, 2024)";
    assertEquals(activity.getString(R.string.listening_to, titles[1] + brackets), sharedText());
  }

  /** A stream whose status lookup failed is not asked again: its address is remembered. */
  @Test
  public void aFailedStreamLookupIsNotRepeated() throws Exception {
    // The server answers every request with 404 and counts the requests.
    AtomicInteger asked = new AtomicInteger();
    // Port 0 lets the system pick a free port; getAddress reports it below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      asked.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    try {
      AudioItem item = item(0);
      item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
      item.type = AudioItem.Type.STREAM;
      contextItem(0, R.string.audio_context_menu_track_info);
      contextItem(0, R.string.audio_context_menu_track_info);
      // Two info requests for the same address reach the server only once.
      assertEquals(1, asked.get());
    } finally {
      server.stop(0);
    }
  }

  /** A screen opened to play a track plays it once: rotation does not ask the service to play it again. */
  @Test
  public void autoPlayTrackIsNotPlayedAgainOnRotation() throws Exception {
    // Rebuilds the screen with the AutoPlayTrack extra naming track 1.
    Intent intent = new Intent(activity.getIntent()).putExtra("AutoPlayTrack", 1);
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(activity.getClass(), intent).setup();
    activity = controller.get();
    idle();
    assertEquals(titles[1], text(R.id.track_title));
    activity = controller.recreate().get();
    // Only the looper runs here, not idle, so the started intents stay queued for the check below
    // and are not handed to the service.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> started = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      started.add(i.getAction());
    }
    assertEquals(Arrays.asList(P + "audio.action.START"), started); // the binding alone
  }

  /** A screen stopped before its service connects lets go of that binding, and binds on its next start. */
  @Test
  public void stopBeforeTheServiceConnectsUnbinds() throws Exception {
    // open has already run idle; after this stop, restart binds again, and the stop that follows
    // comes before any idle, so that binding has not connected yet.
    controller.pause().stop();
    controller.restart().stop();
    idle();
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    // A second, duplicate binding would show up as a count of 2.
    controller.restart().resume();
    idle();
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }

  @Test
  public void upReturnsToMainActivity() throws Exception {
    // android.R.id.home is the id an up button reports to onOptionsItemSelected.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    Intent up = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  private void setCanWrite(boolean allowed) {
    // Sets the write-settings app op for this app's uid; MODE_ERRORED denies it.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }
}
