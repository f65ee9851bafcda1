package com.alratec.inc.canto.de.azulao;

final class Audio199123$17 implements MetadataCallback {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123$17(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override // MetadataCallback
		public final void onMetadata(AudioMetadata contentInfo) {

			// Dialog 3 is removed before dialog 2 is shown with the fetched fields.
			outer.removeDialog(3);

			outer.trackInfoScrollY = 0;

			// Show track info
			outer.trackInfoTitle = item.title;
			if (contentInfo != null) {
				outer.trackInfoArtist = contentInfo.artist;
				outer.trackInfoAlbum = contentInfo.album;
				outer.trackInfoYear = contentInfo.year;
			}
			else {
				// Empty strings, not null, stand in when no content info is available.
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// The Shoutcast field is always cleared for this item.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

		@Override // MetadataCallback
		public final void onError(String errorMessage) {
			outer.runOnUiThread(new Audio199123$19(outer));
		}
}
