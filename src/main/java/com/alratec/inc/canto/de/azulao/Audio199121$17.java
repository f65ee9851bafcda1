package com.alratec.inc.canto.de.azulao;

/**
 * Fills the activity's track info fields from an optional TrackInfo and then shows the track info
 * dialog.
 */
final class Audio199121$17 implements TrackInfoListener {
    final Audio199121 outer;

    final AudioItem item;

    Audio199121$17(Audio199121 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Cancel progress indicator.
        outer.removeDialog(3);

    	// Clearing first means no field from an earlier item survives when this item has no
    	// TrackInfo.
    	Audio199121.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

    	Audio199121.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
    	Audio199121.refreshTrackInfoView(outer);

        outer.showDialog(2);
    }
}
