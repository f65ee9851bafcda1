package com.alratec.inc.canto.de.azulao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks up theme attributes and the colours of a theme. */
public final class ThemeUtils {

  /** The resource id a theme attribute points at, or 0. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // true follows references to the final resource; 0 when the theme lacks the attribute.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour. */
  public static int getActiveColor(Context themed) {
    return themeColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
  }

  /** The theme's secondary text colour, else the active colour at about half alpha. */
  public static int getInactiveColor(Context themed, int active) {
    // Keeps the RGB and sets alpha to 0x80 (128 of 255): 0xFF202020 becomes 0x80202020.
    return themeColor(themed, android.R.attr.textColorSecondary, (active & 0x00FFFFFF) | 0x80000000);
  }

  /** The colour of a theme attribute, e.g. colorPrimary. */
  public static int resolveColor(Context context, int attr) {
    return themeColor(context, attr, Color.BLACK);
  }

  private static int themeColor(Context context, int attr, int fallback) {
    // The TypedArray is recycled in finally, even if getColor throws.
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    try {
      return a.getColor(0, fallback);
    }
    finally {
      a.recycle();
    }
  }
}
