/*
 * Fills the track info fields from the item's own title and description, then swaps the waiting
 * dialog for the track info dialog.
 */
package com.alratec.inc.canto.de.azulao;

final class ShowTrackInfoRunnable implements Runnable {
		ShowTrackInfoRunnable(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Unlike TrackInfoLoadedCallback, this leaves artist, album and year empty.
			audio.removeDialog(Audio199122.DIALOG_GETTING_TRACK_INFO);
			// Resetting the scroll makes the dialog open at its top rather than at the previous
			// track's position.
			audio.trackInfoScrollY = 0;
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(Audio199122.DIALOG_SHOW_TRACK_INFO);
		}
		final Audio199122 audio;
		final AudioItem item;
	}
