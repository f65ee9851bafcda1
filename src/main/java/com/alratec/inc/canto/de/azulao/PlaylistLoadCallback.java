package com.alratec.inc.canto.de.azulao;

final class PlaylistLoadCallback implements PlaylistListener {
		PlaylistLoadCallback(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onResult(PlaylistItemInfo info) {
			audio.showTrackInfo(item, info);
		}
		
		@Override
		public final void onError(String status, int code) {
			// Only codes -1 and -3 keep the status text, in lastHtml; every other code is ignored.
			switch (code) { 
			case -3:
			case -1: audio.lastHtml = status;
				break;
				
			default:
				break;
			}
		}
		
		final Audio199122 audio;
		final AudioItem item;
	}
