package com.alratec.inc.canto.de.azulao;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist folder, or a downloaded remote file) to the public folder of that kind, registers it
 * in the media store and sets it as the default. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Prefix of the extras read here and of the result actions.
   */
  private static final String P = "com.alratec.inc.canto.de.azulao.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Stays false on every path except a default actually set, thrown ones included, so all of
    // those broadcast ERROR.
    boolean set = false;
    try {
      AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
      // 0, the default, matches none of the three types and so ends in ERROR.
      int type = intent.getIntExtra(P + "RINGTONE_TYPE", 0);
      String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
          : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
      // A live stream has no file to copy.
      if (item != null && directory != null && !item.type.isLiveStream()) {
        Uri uri = save(item, intent.getStringExtra(P + "AUDIO_FOLDER"), type, directory);
        if (uri != null) {
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          set = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Sent for every intent, so a listener always gets one answer.
    Intent result = new Intent(P + (set ? "RINGTONE_SET" : "ERROR"));
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Copies the track into the public folder named by directory and enters it in the media store
   * as a sound of the given type, replacing an older entry of the same name; returns its uri, or
   * null if refused.
   * Before Android 10 the file is written directly; from then on through the media store.
   */
  private Uri save(AudioItem item, String folder, int type, String directory) throws IOException {
    // The last path segment names the file, e.g. "songs/bird.mp3" gives "bird.mp3"; tracks with
    // the same last segment replace each other.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentResolver resolver = getContentResolver();
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    InputStream in = item.isAsset()
        ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream();
    try {
      Uri uri;
      OutputStream out;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Dropping the old entry first makes setting the same track again replace it rather than
        // add another.
        delete(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
            new String[]{directory + "/", name});
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        uri = resolver.insert(table, values);
        out = resolver.openOutputStream(uri);
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String path = new File(dir, name).getAbsolutePath();
        delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        values.put(MediaStore.MediaColumns.DATA, path);
        out = new FileOutputStream(path);
        // Null marks this branch: the entry is inserted only after the file is fully written.
        uri = null;
      }
      try {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
      // insert may return null, which reaches the caller as a refusal.
      return uri != null ? uri : resolver.insert(table, values);
    } finally {
      in.close();
    }
  }

  /** Deletes the entries of table that match the selection, one by one through their own uris. */
  private void delete(Uri table, String selection, String[] args) {
    Cursor old = getContentResolver().query(table, new String[]{BaseColumns._ID}, selection, args, null);
    if (old != null) {
      while (old.moveToNext()) {
        getContentResolver().delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
      }
      old.close();
    }
  }
}
