package com.alratec.inc.canto.de.azulao;

final class Audio199119$17 implements TrackInfoCallback {
	final /* synthetic */ Audio199119 audio;
	final /* synthetic */ AudioItem item;

	Audio199119$17(Audio199119 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when the track lookup finishes. The waiting dialog (3) is removed before the info
	 * fields are filled and dialog 2 is shown.
	 */
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);

		Audio199119.access$4500(this.audio);

		this.audio.infoTitle = this.item.title;
		// Without track info, the fields are set to empty strings rather than null, so the info
		// dialog reads no stale values from an earlier track.
		if(trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoDescription = trackInfo.description;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoDescription = "";
		}
		this.audio.infoComment = "";
		this.audio.infoLink = this.item.link;

		Audio199119.access$4300(this.audio);
		// The pending flag is set before showDialog so that the dialog can tell it has fresh info
		// to show.
		this.audio.infoDialogPending = true;

		Audio199119.access$4700(this.audio);
		this.audio.showDialog(2);
	}
}
