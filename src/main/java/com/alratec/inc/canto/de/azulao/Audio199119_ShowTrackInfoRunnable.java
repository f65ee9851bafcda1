package com.alratec.inc.canto.de.azulao;

final class Audio199119_ShowTrackInfoRunnable implements Runnable {
	final Audio199120 audio;
	final AudioItem item;

	Audio199119_ShowTrackInfoRunnable(Audio199120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback path that shows the info dialog with only the title, with every other
	 * field empty.
	 */
	public final void run() {
		// The waiting dialog goes first, so it is not left open behind the info dialog.
		this.audio.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

		// The dialog opens at its top, not where the last track left it.
		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoDescription = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoYear = "";
		// Set before showDialog, so the dialog knows it has fresh info.
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(Audio199120.TRACK_INFO_DIALOG);
	}
}
