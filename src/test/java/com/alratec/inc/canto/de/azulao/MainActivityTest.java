/*
 * Opens MainActivity and checks that its list shows the three screens' titles in order, and that
 * tapping each row starts the activity class of the matching screen.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void listsTheScreensAndOpensTheOneTapped() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    String[] screens = { "Audio199120", "Audio199122", "Audio199123" };
    int[] titles = { R.string.Audio199120_activity_title, R.string.Audio199122_activity_title,
            R.string.Audio199123_activity_title };
    // Has the shadow build the list's rows, so getChildAt can reach them.
    shadowOf(list).populateItems();
    for (int i = 0; i < screens.length; i++) {
      assertEquals(activity.getString(titles[i]), ((TextView) list.getChildAt(i)).getText().toString());
      shadowOf(list).performItemClick(i);
      Intent started = shadowOf(activity).getNextStartedActivity();
      // The started class is the package name plus the screen name, so each row has to map to the
      // class named after its screen.
      assertEquals(activity.getPackageName() + "." + screens[i], started.getComponent().getClassName());
    }
  }
}
