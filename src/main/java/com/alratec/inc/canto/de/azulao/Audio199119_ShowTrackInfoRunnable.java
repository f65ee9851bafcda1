package com.alratec.inc.canto.de.azulao;

final class Audio199119$18 implements Runnable {
	final /* synthetic */ Audio199120 audio;
	final /* synthetic */ AudioItem item;

	Audio199119$18(Audio199120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback path that shows the info dialog with only the title, with every other
	 * field empty.
	 */
	public final void run() {
		this.audio.removeDialog(3);

		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoDescription = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoYear = "";
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}
}
