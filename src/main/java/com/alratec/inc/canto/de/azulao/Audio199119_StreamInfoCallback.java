package com.alratec.inc.canto.de.azulao;

/**
 * Forwards a stream's status for one item to Audio199120. On error, it marks the item's URL as bad
 * and shows the item without stream details.
 */
final class Audio199119_StreamInfoCallback implements StreamMetadataTask.Callback {
	final Audio199120 audio;
	final AudioItem item;

	Audio199119_StreamInfoCallback(Audio199120 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onInfo(String integrationType, PlaylistItemInfo result) {
		// integrationType is not used. Only result reaches showTrackInfo.
		this.audio.showTrackInfo(this.item, result);
	}

	public final void onError(String msg) {
		// The URL is stored before the item is shown without stream details.
		this.audio.lastBadHtml = this.item.uri;
		this.audio.showTrackInfo(this.item, null);
	}
}
