/*
 * Posted to Audio199120's handler from a track-info error callback, it closes the waiting dialog
 * and shows a long error toast on that handler's thread.
 */
package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

final class Audio199119_TrackInfoErrorRunnable implements Runnable {
	final Audio199120 audio;

	Audio199119_TrackInfoErrorRunnable(Audio199120 audio) {
		this.audio = audio;
	}

	/**
	 * Closes the waiting dialog and shows a long toast.
	 */
	public final void run() {
		this.audio.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
