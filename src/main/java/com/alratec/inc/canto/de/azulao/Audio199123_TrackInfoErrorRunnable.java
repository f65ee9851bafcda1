package com.alratec.inc.canto.de.azulao;

import android.widget.Toast;

final class Audio199123$19 implements Runnable {

		final Audio199123 outer;

		Audio199123$19(Audio199123 b) {
			outer = b;
		}

		@Override
		public final void run() {
			// Dialog 3 is dismissed before the failure toast is shown.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		}
}
