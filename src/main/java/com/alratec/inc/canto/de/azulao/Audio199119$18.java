package com.alratec.inc.canto.de.azulao;

final class Audio199119$18 implements Runnable {
	final /* synthetic */ Audio199119 audio;
	final /* synthetic */ AudioItem item;

	Audio199119$18(Audio199119 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback path that shows the info dialog with only the title and link, with every other
	 * field empty.
	 */
	public final void run() {
		this.audio.removeDialog(3);

		Audio199119.access$4500(this.audio);

		Audio199119.access$4700(this.audio);

		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoDescription = "";
		this.audio.infoComment = "";
		this.audio.infoLink = this.item.link;
		Audio199119.access$4300(this.audio);
		this.audio.infoDialogPending = true;

		this.audio.showDialog(2);
	}
}
