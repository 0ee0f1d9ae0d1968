/*
 * Connects a Downloader track-info request for one item back to Audio619880. A result goes to
 * showTrackInfo together with the bound item, and some failures leave their URL in lastFailedUrl.
 */
package com.belridor.kpoplengkap;

/**
 * Download callback bound to a single item.
 */
final class Audio619880_TrackListener implements
		Downloader.TrackListener {

	final Audio619880 audio;
	final AudioItem item;

	Audio619880_TrackListener(Audio619880 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfoResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only a reply that is not a status line and an I/O failure store the URL. Other codes
		// are dropped.
		if ((code == Downloader.ERROR_NOT_STATUS)
				|| (code == Downloader.ERROR_IO)) {
			this.audio.lastFailedUrl = url;
		}

	}
}
