package com.alratec.inc.canto.de.azulao;

final class Audio199123$16 implements StreamMetadataTask.Callback {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123$16(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override // Callback
		public final void onInfo(String integrationType, PlaylistItemInfo info) {
			outer.showTrackInfo(item, info);
		}

		@Override // Callback
		public final void onError(String html) {
			// A failed lookup marks the item's uri as bad, so the next lookup skips the network.
			outer.lastBadHtml = item.uri;
		}
}
