package com.belridor.kpoplengkap;

/**
 * Bound to one item; track info results are handed to the owner for that item.
 */
final class Audio622479$16 implements Downloader.TrackListener {

    final Audio622479 audio;
    final AudioItem item;

    Audio622479$16(Audio622479 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        Audio622479.access$3300(audio, item, result);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the owner; all other failures are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
