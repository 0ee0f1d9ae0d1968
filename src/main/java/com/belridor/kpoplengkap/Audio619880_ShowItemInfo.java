/*
 * A Runnable that opens the Audio619880 track-info dialog from an item alone, with no tag lookup
 * result.
 */
package com.belridor.kpoplengkap;

final class Audio619880_ShowItemInfo implements
		Runnable {

	final Audio619880 audio;
	final AudioItem item;

	Audio619880_ShowItemInfo(Audio619880 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Used when no details are available. The title and description come from the item, the rest
	 * is blank, and showingTrackInfo is still set to true.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Clears the task and the pending item the same way the details listener does, so both
		// paths leave the owner in the same state.
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
