/*
 * Receives a metadata lookup result and uses it to fill the track info fields, or on error falls
 * back to the error toast.
 */
package com.alratec.inc.canto.de.azulao;

final class TrackInfoLoadedCallback implements MetadataCallback {
		TrackInfoLoadedCallback(Audio199122 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(AudioMetadata info) {
			// The waiting dialog is removed before the track info dialog is shown.
			audio.removeDialog(Audio199122.DIALOG_GETTING_TRACK_INFO);
			audio.trackInfoScrollY = 0;
			audio.trackTitle = item.title;
			// A null result still shows the dialog, with artist, album and year set to empty
			// strings rather than keeping the previous track's values.
			if (info != null) {
				audio.trackArtist = info.artist;
				audio.trackAlbum = info.album;
				audio.trackYear = info.year;
			}
			else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = ""; // clear any old shoutcast info
			audio.trackDescription = item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(Audio199122.DIALOG_SHOW_TRACK_INFO);
		}

		@Override
		public final void onError(String errorMessage) {
			// run() is called directly, so the error handling executes on whichever thread
			// delivered the error.
			new TrackInfoErrorRunnable(audio).run();
		}
		final Audio199122 audio;
		final AudioItem item;
	}
