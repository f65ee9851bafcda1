package com.alratec.inc.canto.de.azulao;

/**
 * Fills the activity's track info fields from a file's tags and then shows the track info
 * dialog.
 */
final class Audio199121_TrackInfoLoadedCallback implements MetadataCallback {
    final Audio199120 outer;

    final AudioItem item;

    Audio199121_TrackInfoLoadedCallback(Audio199120 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(AudioMetadata trackInfo) {
        // Cancel progress indicator.
        outer.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

    	// The dialog opens at its top; every field below is set, so none from an earlier item
    	// survives.
    	outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        // Null tags still show the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            // AudioMetadata turns missing tags into "", so these stay non-null after a read.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Cleared on both paths: file tags carry no stream details.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Set before showDialog, so the dialog knows it has fresh info.
        outer.showingTrackInfo = true;

        outer.showDialog(Audio199120.TRACK_INFO_DIALOG);
    }

    @Override
    public final void onError(String errorMessage) {
        // Not run here: the error display is posted through the activity's handler.
        outer.handler.post(new Audio199121_TrackInfoErrorRunnable(outer));
    }
}
