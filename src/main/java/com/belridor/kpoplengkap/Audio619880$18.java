package com.belridor.kpoplengkap;

final class Audio619880$18 implements
		Runnable {

	final Audio619880 this$0;
	final AudioItem val$item;

	Audio619880$18(Audio619880 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Used when no details are available. The title and description come from the item, the rest
	 * is blank, and showingTrackInfo is still set to true.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio619880.access$5300(this.this$0);
		Audio619880.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio619880.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
