package com.alratec.inc.canto.de.azulao;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener, on the main thread, whether all are gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean gone = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already missing counts as gone; one failure makes the result false, but the
      // remaining paths are still tried.
      gone &= file.delete() || !file.exists();
    }
    return gone;
  }

  @Override
  protected void onPostExecute(Boolean gone) {
    listener.onDeleteResult(gone);
  }
}
