package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

/**
 * onError hands this to runOnUiThread, so the dialog and toast calls run on the UI thread.
 */
final class Audio199123_TrackInfoErrorRunnable implements Runnable {

		final Audio199123 outer;

		Audio199123_TrackInfoErrorRunnable(Audio199123 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// The waiting dialog is dismissed before the failure toast is shown.
			outer.removeDialog(Audio199123.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		}
}
