package com.belridor.kpoplengkap;

import android.widget.Toast;

final class Audio622479$19
    implements Runnable
{

    final Audio622479 audio;

    Audio622479$19(Audio622479 owner)
    {
        super();
        audio = owner;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and reports the failure with a toast instead of showing dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
