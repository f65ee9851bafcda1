package com.alratec.inc.canto.de.azulao;

final class Audio199119_TrackInfoLoadedCallback implements MetadataCallback {
	final Audio199120 audio;
	final AudioItem item;

	Audio199119_TrackInfoLoadedCallback(Audio199120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when the track lookup finishes. The waiting dialog is removed before the info
	 * fields are filled and the info dialog is shown.
	 */
	public final void onMetadata(AudioMetadata trackInfo) {
		this.audio.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

		// The dialog opens at its top, not where the last track left it.
		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		// Without track info, the fields are set to empty strings rather than null, so the info
		// dialog reads no stale values from an earlier track.
		if(trackInfo != null) {
			// AudioMetadata turns missing tags into "", so a read leaves these non-null.
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoDescription = trackInfo.description;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoDescription = "";
		}
		// Shoutcast and year are cleared on both paths, so the tags' year is not shown here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoYear = "";

		// The pending flag is set before showDialog so that the dialog can tell it has fresh info
		// to show.
		this.audio.showingTrackInfo = true;

		this.audio.showDialog(Audio199120.TRACK_INFO_DIALOG);
	}

	public final void onError(String errorMessage) {
		// Not run here: the error display is posted through the activity's handler.
		this.audio.handler.post(new Audio199119_TrackInfoErrorRunnable(this.audio));
	}
}
