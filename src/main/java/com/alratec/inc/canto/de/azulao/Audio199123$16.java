package com.alratec.inc.canto.de.azulao;

final class Audio199123$16 implements PlaylistFetcher.PlaylistListener {

		final Audio199123 outer;
		final AudioItem item;

		Audio199123$16(Audio199123 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override // PlaylistListener
		public final void onItemInfo(PlaylistItemInfo info) {
			Audio199123.access$2900(outer, item, info);
		}

		@Override // PlaylistListener
		public final void onFetchResult(String html, int httpFetchCode) {
			// Only fetch codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml
			// unchanged.
			if ((httpFetchCode == -3) ||
					(httpFetchCode == -1)) {
				outer.lastBadHtml = html;
			}
		}
}
