/*
 * Shows the track info dialog for an item using only its title and description, after closing the
 * progress dialog and blanking the artist, album, year and shoutcast fields.
 */
package com.alratec.inc.canto.de.azulao;

final class Audio199120_ShowTrackInfoRunnable implements Runnable {
    final Audio199120 outer;

    final AudioItem item;

    Audio199120_ShowTrackInfoRunnable(Audio199120 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Cancel progress indicator.
        outer.removeDialog(Audio199120.GET_TRACK_INFO_PROGRESS_DIALOG);

        // The dialog reopens scrolled to its top.
        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.showDialog(Audio199120.TRACK_INFO_DIALOG);
    }
}
