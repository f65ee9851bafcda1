package com.alratec.inc.canto.de.azulao;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad area
 * empty and hidden.
 */
public final class AdHelper {

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
      adLayout.setVisibility(View.GONE);
    }
  }

  public static void refresh() {
  }
}
