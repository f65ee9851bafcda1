package com.alratec.inc.canto.de.azulao;

/**
 * Passes a stream's status for one item back to the activity. On error it marks the item's URL as
 * bad and shows the item without stream details.
 */
final class Audio199120_StreamInfoCallback implements StreamMetadataTask.Callback {
    final Audio199120 outer;

    final AudioItem item;

    Audio199120_StreamInfoCallback(Audio199120 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(String integrationType, PlaylistItemInfo result) {
        // integrationType is not used. Only result reaches showTrackInfo.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error) {
        // Remember the item's URL, so the next request for it skips the query.
        this.outer.lastBadHtml = this.item.uri;
        // A null result still shows the item, just without stream details.
        this.outer.showTrackInfo(this.item, null);
    }
}
