package com.alratec.inc.canto.de.azulao;

/**
 * Forwards a playlist load result to Audio199119. On error, it keeps the message only for codes -3
 * and -1; other codes are dropped.
 */
final class Audio199119$16 implements PlaylistRequest.LoadCallback {
	final /* synthetic */ Audio199119 audio;
	final /* synthetic */ AudioItem item;

	Audio199119$16(Audio199119 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void onLoaded(PlaylistResult result) {
		Audio199119.access$2900(this.audio, this.item, result);
	}

	public final void onError(String msg, int errorCode) {
		if(errorCode == -3 || errorCode == -1)
			this.audio.lastErrorMessage = msg;
	}
}
