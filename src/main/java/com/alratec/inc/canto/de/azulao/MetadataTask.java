package com.alratec.inc.canto.de.azulao;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The work runs off the main thread; the result or the error
 * reaches the subclass's callback on the main thread, and never once cancel(true) was called
 * (AsyncTask then calls onCancelled instead of onPostExecute).
 */
abstract class MetadataTask<Result> extends AsyncTask<Object, Integer, Result> {
  private String error;

  /** Reads the result for the first execute() argument; null or a throw reports an error. */
  abstract Result read(Object source) throws Exception;

  abstract void deliver(Result result);

  abstract void fail(String errorMessage);

  @Override
  protected final Result doInBackground(Object... params) {
    try {
      // Only the first argument is read; with none, params[0] throws inside the try and reports as
      // an error.
      return read(params[0]);
    } catch (Exception e) {
      // toString keeps the exception's class name in the message.
      error = e.toString();
      return null;
    }
  }

  @Override
  protected final void onPostExecute(Result result) {
    // A null result always means failure, so a lookup cannot deliver null.
    if (result != null) {
      deliver(result);
    } else {
      // error stays null when read returned null without throwing.
      fail(error);
    }
  }
}
