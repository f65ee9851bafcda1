/*
 * Static helpers that ask the connectivity service whether the device has a connected network, and
 * whether that network is Wi-Fi, using a context stored by init.
 */
package com.alratec.inc.canto.de.azulao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the device; init must run once (AudioCacheService.onCreate) before use. */
final class NetworkUtils {
  private static Context context;

  private NetworkUtils() {
  }

  static void init(Context c) {
    // Stores the application context, so no activity or service is held. The helpers throw if they
    // are called while context is still null.
    context = c.getApplicationContext();
  }

  private static NetworkInfo active() {
    return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  static boolean isAvailable() {
    NetworkInfo info = active();
    return info != null && info.isConnected();
  }

  static boolean isWifi() {
    NetworkInfo info = active();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
