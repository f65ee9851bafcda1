/*
 * Walks through the app the way a user would and records each screen it reaches. The launcher
 * activity is captured first. Then, for each row of its list, the row is clicked, the started
 * activity is built, its first track is tapped, and the AudioService start commands are delivered
 * by hand. open builds an activity from the class named in an intent. show idles the main looper,
 * renders the decor view to a PNG and prints the visible, non-empty texts that printTexts collects
 * by walking the view tree.
 */
package com.alratec.inc.canto.de.azulao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric (the Android host here) through the manifest's launcher intent,
 * writes a picture of each screen to target/screens/ and prints the texts shown. Not a test: run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity main = open(launch);
    show("main", main);
    // Each playlist screen, opened from its row in the launcher, with its first
    // track tapped and played by the real AudioService (its MediaPlayer is simulated).
    System.setProperty("robolectric.bindRealServices", "true");
    // Every data source is reported as 5000 ms long and prepared after 10 ms, so playback can
    // start without real media.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
    ListView list = (ListView) main.findViewById(android.R.id.list);
    for (int row = 0; row < list.getAdapter().getCount(); row++) {
      shadowOf(list).performItemClick(row);
      // The click only records the start intent, so open has to build the activity itself.
      Intent intent = shadowOf(main).getNextStartedActivity();
      Activity screen = open(intent);
      // Runs posted work, such as filling the RecyclerView, before a view holder for position 0 is
      // requested.
      shadowOf(Looper.getMainLooper()).idle();
      RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
      tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
      // Reads the screen's own audioService instance so that the commands below reach the service
      // object that screen holds.
      Field field = screen.getClass().getDeclaredField("audioService");
      field.setAccessible(true);
      // Robolectric records started service intents without delivering them. This loop drains the
      // queue and passes only the AudioService ones to onStartCommand with flags 0 and startId 1;
      // any other intents are discarded.
      for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null; ) {
        if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
          ((AudioService) field.get(screen)).onStartCommand(i, 0, 1);
        }
      }
      // Advances simulated time by 1.5 s so that preparation (10 ms) and the playback updates
      // appear in the picture.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
      show(screen.getClass().getSimpleName(), screen);
    }
  }

  private static Activity open(Intent intent) throws Exception {
    Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start and resume and makes it visible, which
    // gives the decor view a size.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static void show(String name, Activity activity) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp-xhdpi
    // qualifier.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screens/" + name + ".png");
    // Creates target/screens on first use; a picture with the same name is overwritten.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== " + name + " (" + file + ")");
    printTexts(root);
  }

  private static void printTexts(View view) {
    // Skips a view that is not VISIBLE together with all of its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Matches any TextView subclass, such as a Button, and prints depth-first in child order.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
