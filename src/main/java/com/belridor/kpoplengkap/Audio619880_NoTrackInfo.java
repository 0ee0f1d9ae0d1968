/*
 * The failure end of an Audio619880 track-info lookup, run as a Runnable on the owner.
 */
package com.belridor.kpoplengkap;

import android.widget.Toast;

final class Audio619880_NoTrackInfo implements
		Runnable {

	final Audio619880 audio;

	Audio619880_NoTrackInfo(Audio619880 audio) {
		this.audio = audio;
	}

	/**
	 * Only removes dialog 3 and shows the message. The track fields are left unchanged.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
