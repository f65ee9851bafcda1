package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

final class Audio199119$19 implements Runnable {
	final /* synthetic */ Audio199120 audio;

	Audio199119$19(Audio199120 audio) {
		this.audio = audio;
	}

	/**
	 * Closes the waiting dialog and shows a long toast, since Toast duration 1 is LENGTH_LONG.
	 */
	public final void run() {
		this.audio.removeDialog(3);

		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
