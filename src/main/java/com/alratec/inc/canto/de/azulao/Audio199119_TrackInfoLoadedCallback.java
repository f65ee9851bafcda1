package com.alratec.inc.canto.de.azulao;

final class Audio199119$17 implements MetadataCallback {
	final /* synthetic */ Audio199120 audio;
	final /* synthetic */ AudioItem item;

	Audio199119$17(Audio199120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when the track lookup finishes. The waiting dialog (3) is removed before the info
	 * fields are filled and dialog 2 is shown.
	 */
	public final void onMetadata(AudioMetadata trackInfo) {
		this.audio.removeDialog(3);

		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		// Without track info, the fields are set to empty strings rather than null, so the info
		// dialog reads no stale values from an earlier track.
		if(trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoDescription = trackInfo.description;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoDescription = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoYear = "";

		// The pending flag is set before showDialog so that the dialog can tell it has fresh info
		// to show.
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}

	public final void onError(String errorMessage) {
		this.audio.handler.post(new Audio199119$19(this.audio));
	}
}
