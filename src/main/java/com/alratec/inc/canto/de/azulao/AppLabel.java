package com.alratec.inc.canto.de.azulao;

import android.content.Context;

/** The app's name, used when there is nothing else to share. */
public final class AppLabel {

  /** The string resource of the application's label. */
  public static int getLabelRes(Context context) {
    // This is 0 when the manifest label is a literal string rather than a resource, and getLabel
    // cannot resolve 0.
    return context.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context context, int labelRes) {
    return context.getString(labelRes);
  }
}
