package com.alratec.inc.canto.de.azulao;

final class Audio199123$17 implements ContentInfoHandler {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123$17(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override // ContentInfoHandler
		public final void onContentInfo(ContentInfo contentInfo) {

			// Dialog 3 is removed before dialog 2 is shown with the fetched fields.
			outer.removeDialog(3);

			Audio199123.access$4500(outer);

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
			Audio199123.access$4300(outer);
			outer.showingTrackInfo = true;
			Audio199123.access$4700(outer);
			outer.showDialog(2);
		}
}
