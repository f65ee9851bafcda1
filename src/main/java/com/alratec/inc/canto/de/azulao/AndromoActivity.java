/*
 * Gives every screen the same onCreate: the subclass inflates its layout through setContentView(),
 * then the layout's R.id.toolbar becomes the action bar if the toolbar is enabled and present, and
 * the Up arrow shows as isParentReachable() says. Pressing Up resolves a parent through
 * findParent() over getParentClassNamesArray(), starts it and finishes this screen. The other
 * hooks return defaults for subclasses to override.
 */
package com.alratec.inc.canto.de.azulao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout's Toolbar as the action bar and leads Up to the first
 * reachable parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent it can go Up to. */
  public static class ParentActivityHelper {
    /**
     * The answer depends only on findParent(); navStyle is not read.
     */
    boolean isParentReachable(Activity activity, String navStyle) {
      return findParent(activity) != null;
    }
  }

  /**
   * Returns the first name that loads as a class, is an Activity other than this screen's own
   * class, and is declared in the manifest; otherwise null. For {"x.Missing", "a.Main"}, the first
   * throws ClassNotFoundException and a.Main is returned.
   */
  private static Class<?> findParent(Activity activity) {
    // The cast requires the caller to be an AndromoActivity.
    String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
    if (names == null) {
      return null;
    }
    for (String name : names) {
      try {
        Class<?> parent = Class.forName(name);
        if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
          // The result is unused: the call only throws NameNotFoundException when the class is not
          // a declared activity.
          activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
          return parent;
        }
      }
      catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
        // Not a declared screen of this app: try the next name.
      }
    }
    return null;
  }

  /**
   * Only this value sets the Up arrow in onCreate; it does not ask findParent().
   */
  protected boolean isParentReachable() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return null;
  }

  protected String getActivityTitleForAnalytics() {
    return null;
  }

  protected String getActivityTypeForAnalytics() {
    return null;
  }

  protected abstract void setContentView();

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before findViewById, or the toolbar is not in the view tree yet.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected void setToolbarTitle(int resId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * Only the menu reaches super; the inflater and addCommonItems are not used here, and true lets
   * the menu show.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = findParent(this);
      if (parent != null) {
        // CLEAR_TOP with SINGLE_TOP reuses a running parent and drops the screens above it instead
        // of stacking a new copy.
        startActivity(new Intent(this, parent)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /** Called with a colour taken from the screen's art, or -1; nothing here computes one. */
  protected void onToolbarSwatchReady(int swatchRgb, int fgColor) {
  }

  public void onDelayedAdLoad() {
  }
}
