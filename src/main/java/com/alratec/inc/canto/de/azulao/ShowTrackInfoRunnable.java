package com.alratec.inc.canto.de.azulao;

final class ShowTrackInfoRunnable implements Runnable {
		ShowTrackInfoRunnable(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Unlike TrackInfoLoadedCallback, this leaves artist, album and year empty.
			audio.removeDialog(3);
			audio.trackInfoScrollY = 0;
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(2); // current track info dialog
		}
		final Audio199122 audio;
		final AudioItem item;
	}
