package com.belridor.kpoplengkap;

import android.widget.Toast;

final class Audio619880$19 implements
		Runnable {

	final Audio619880 this$0;

	Audio619880$19(Audio619880 audio) {
		this.this$0 = audio;
	}

	/**
	 * Only removes dialog 3 and shows the message. The track fields are left unchanged.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
