/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

final class Audio199121_TrackInfoErrorRunnable implements Runnable {
    final Audio199120 outer;

    Audio199121_TrackInfoErrorRunnable(Audio199120 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Cancel progress indicator.
        outer.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
            	Toast.LENGTH_LONG).show();
    }
}
