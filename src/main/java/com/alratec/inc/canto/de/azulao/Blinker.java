/*
 * Calls tick on the main thread every 500 ms after start(), because run() reposts itself after
 * each tick. stop() removes the pending post.
 */
package com.alratec.inc.canto.de.azulao;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped. */
public class Blinker implements Runnable {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  public Blinker(Runnable tick) {
    this.tick = tick;
  }

  public void start() {
    // Removing first makes a repeated start() keep one timer chain, not two.
    handler.removeCallbacks(this);
    handler.postDelayed(this, INTERVAL_MS);
  }

  public void stop() {
    handler.removeCallbacks(this);
  }

  @Override
  public void run() {
    tick.run();
    handler.postDelayed(this, INTERVAL_MS);
  }
}
