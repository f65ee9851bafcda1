package com.alratec.inc.canto.de.azulao;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
		TrackInfoLoadedCallback(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is removed before dialog 2, the track info dialog, is shown.
			audio.removeDialog(3);
			audio.loadCurrentTrackViews();
			audio.trackTitle = item.title;
			if (info != null) {
				audio.trackArtist = info.artist;
				audio.trackAlbum = info.album;
				audio.trackYear = info.year;
			}
			else {
				// When info is null the fields are set to empty strings rather than null, and
				// values from an earlier track are not kept.
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = ""; // clear any old shoutcast info
			audio.trackDescription = item.description;
			audio.updateCurrentTrackViews();
			audio.showingTrackInfo = true;
			audio.prepareTrackInfoDialog();
			audio.showDialog(2); // current track info dialog
		}
		final Audio199122 audio;
		final AudioItem item;
	}
