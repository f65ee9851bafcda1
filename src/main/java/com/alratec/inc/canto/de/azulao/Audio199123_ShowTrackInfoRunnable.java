package com.alratec.inc.canto.de.azulao;

/**
 * Shows the track info dialog for one item of Audio199123 without reading any tags.
 */
final class Audio199123_ShowTrackInfoRunnable implements Runnable {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123_ShowTrackInfoRunnable(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			// This is the same display as the MetadataCallback path, but with artist, album and
			// year left empty.
			outer.removeDialog(Audio199123.DIALOG_GETTING_TRACK_INFO);
			outer.trackInfoScrollY = 0;

			// Show track info
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// Set before showDialog, so the dialog knows it has fresh info.
			outer.showingTrackInfo = true;
			outer.showDialog(Audio199123.DIALOG_TRACK_INFO);
		}
}
