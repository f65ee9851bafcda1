package com.alratec.inc.canto.de.azulao;

/**
 * Passes a stream's status for one item back to Audio199123.
 */
final class Audio199123_StreamInfoCallback implements StreamMetadataTask.Callback {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123_StreamInfoCallback(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onInfo(String integrationType, PlaylistItemInfo info) {
			// integrationType is not used. Only info reaches showTrackInfo.
			outer.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String error) {
			// A failed lookup marks the item's uri as bad, so the next lookup skips the network.
			outer.lastBadHtml = item.uri;
		}
}
