package com.alratec.inc.canto.de.azulao;

final class StreamInfoCallback implements StreamMetadataTask.Callback {
		StreamInfoCallback(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onInfo(String integrationType, PlaylistItemInfo info) {
			// integrationType goes unused here.
			audio.showTrackInfo(item, info);
		}
		
		@Override
		public final void onError(String error) {
			// The failed address is kept in lastBadHtml, so the next request for it skips the lookup.
			audio.lastBadHtml = item.uri;
			// The shared empty instance lets showTrackInfo tell a failed lookup by reference.
			audio.showTrackInfo(item, PlaylistItemInfo.empty());
		}
		
		final Audio199122 audio;
		final AudioItem item;
	}
