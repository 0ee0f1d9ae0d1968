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
	 * is blank, and trackInfoLoaded is still set to true.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio619880.access$5300(this.this$0);
		Audio619880.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackExtra = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio619880.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
