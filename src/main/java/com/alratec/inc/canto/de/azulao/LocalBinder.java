package com.alratec.inc.canto.de.azulao;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to clients in this process; they reach the service through serviceRef. */
public class LocalBinder<S> extends Binder {
  /**
   * A weak reference, so a client holding the binder does not keep the service alive; get() can
   * return null.
   */
  public final WeakReference<S> serviceRef;

  public LocalBinder(S service) {
    serviceRef = new WeakReference<>(service);
  }
}
