/*
 * The failure end of a track-info lookup on Audio622479. It leaves the owner's trackInfo fields
 * exactly as they were.
 */
package com.belridor.kpoplengkap;

import android.widget.Toast;

final class Audio622479_NoTrackInfo
    implements Runnable
{

    final Audio622479 audio;

    Audio622479_NoTrackInfo(Audio622479 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        // Dismisses the progress dialog and reports the failure with a toast instead of showing
        // the track info.
        audio.removeDialog(Audio622479.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
