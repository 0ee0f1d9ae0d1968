/*
 * Completes a track-info lookup for one item on Audio619880. When the tag details arrive, it
 * closes dialog 3, clears the running task and the pending item, loads the shared trackInfo fields
 * and opens dialog 2.
 */
package com.belridor.kpoplengkap;

final class Audio619880_DetailsListener implements
		TrackDetailsListener {

	final Audio619880 audio;
	final AudioItem item;

	Audio619880_DetailsListener(Audio619880 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and fills the track fields from the item and details before showDialog(2).
	 */
	@Override
	public final void onDetails(TrackDetails details) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year as empty strings, never null.
		if (details != null) {
			this.audio.trackInfoArtist = details.artist;
			this.audio.trackInfoAlbum = details.album;
			this.audio.trackInfoYear = details.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Each new lookup starts the saved scroll position at 0.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
