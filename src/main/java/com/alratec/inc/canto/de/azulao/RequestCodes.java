package com.alratec.inc.canto.de.azulao;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a new one on every call. */
public class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger(1000);

  static int next() {
    // The first code is 1001; the atomic increment keeps concurrent callers from sharing one.
    return last.incrementAndGet();
  }
}
