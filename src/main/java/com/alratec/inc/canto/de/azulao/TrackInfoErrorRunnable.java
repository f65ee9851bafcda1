package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		TrackInfoErrorRunnable(Audio199122 audio) {
			this.audio = audio;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(Audio199122.DIALOG_GETTING_TRACK_INFO);
			// The waiting dialog is removed first, so an error shows only the toast.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		final Audio199122 audio;
	}
