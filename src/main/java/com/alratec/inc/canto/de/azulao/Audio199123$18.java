package com.alratec.inc.canto.de.azulao;

final class Audio199123$18 implements Runnable {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123$18(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			// This is the same display as the ContentInfoHandler path, but with artist, album and
			// year left empty; the helper calls run in a different order here.
			outer.removeDialog(3);
			Audio199123.access$4500(outer);
			Audio199123.access$4700(outer);

			// Show track info
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			Audio199123.access$4300(outer);
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
