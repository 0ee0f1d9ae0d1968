package com.belridor.kpoplengkap;

/**
 * Download callback bound to a single item.
 */
final class Audio619880$16 implements
		Downloader.TrackListener {

	final Audio619880 this$0;
	final AudioItem val$item;

	Audio619880$16(Audio619880 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfoResult result) {
		Audio619880.access$3300(this.this$0, this.val$item, result);
	}

	@Override
	public final void onFailure(String message, int code) {
		// Only codes -3 and -1 store the message. Other codes are dropped.
		if ((code == -3)
				|| (code == -1)) {
			this.this$0.lastFailedUrl = message;
		}

	}
}
