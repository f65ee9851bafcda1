/*
 * Launcher list that shows the titles of three playlist screens and, on a tap, starts the activity
 * whose class name is the package name plus the screen name at that row.
 */
package com.alratec.inc.canto.de.azulao;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the playlist screens by title and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  /**
   * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both arrays
   * must keep the same order and length.
   */
  private static final String[] SCREENS = { "Audio199120", "Audio199122", "Audio199123" };
  private static final int[] TITLES = { R.string.Audio199120_activity_title,
          R.string.Audio199122_activity_title, R.string.Audio199123_activity_title };

  @Override
  protected void setContentView() {
    setContentView(R.layout.main);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    ListView list = (ListView) findViewById(android.R.id.list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Example: tapping row 1 starts <package>.Audio199122. The class is found by name at run time,
    // so it must exist in this package.
    startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
  }
}
