package com.belridor.kpoplengkap;

final class Audio619880$17 implements
		TrackDetailsListener {

	final Audio619880 this$0;
	final AudioItem val$item;

	Audio619880$17(Audio619880 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Removes dialog 3 and fills the track fields from the item and details before showDialog(2).
	 */
	@Override
	public final void onDetails(TrackDetails details) {
		this.this$0.removeDialog(3);
		Audio619880.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null details leave artist, album and year as empty strings, never null.
		if (details != null) {
			this.this$0.trackInfoArtist = details.artist;
			this.this$0.trackInfoAlbum = details.album;
			this.this$0.trackInfoYear = details.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio619880.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio619880.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
