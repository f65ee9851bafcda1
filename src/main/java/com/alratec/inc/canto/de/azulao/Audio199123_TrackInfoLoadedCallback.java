/*
 * Fills the outer activity's track-info fields from fetched metadata for one audio item, then
 * shows the track-info dialog. On error it posts a runnable to the UI thread that dismisses the
 * waiting dialog and shows a failure toast.
 */
package com.alratec.inc.canto.de.azulao;

final class Audio199123_TrackInfoLoadedCallback implements MetadataCallback {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123_TrackInfoLoadedCallback(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onMetadata(AudioMetadata contentInfo) {

			// The waiting dialog is removed before the info dialog is shown with the fetched fields.
			outer.removeDialog(Audio199123.DIALOG_GETTING_TRACK_INFO);

			// The scroll position is reset to 0 before the dialog is shown.
			outer.trackInfoScrollY = 0;

			// Show track info
			outer.trackInfoTitle = item.title;
			// With null metadata, artist, album and year become empty strings, the same values the
			// display without fetched metadata uses.
			if (contentInfo != null) {
				outer.trackInfoArtist = contentInfo.artist;
				outer.trackInfoAlbum = contentInfo.album;
				outer.trackInfoYear = contentInfo.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(Audio199123.DIALOG_TRACK_INFO);
		}

		@Override
		public final void onError(String errorMessage) {
			// The dialog and toast work is posted through runOnUiThread so it runs on the UI
			// thread whichever thread reports the error.
			outer.runOnUiThread(new Audio199123_TrackInfoErrorRunnable(outer));
		}
}
