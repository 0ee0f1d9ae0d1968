/*
 * The Downloader callback for one Audio622479 item. A result is passed to the owner's
 * showTrackInfo, and some failures record their URL in lastBadHtml.
 */
package com.belridor.kpoplengkap;

/**
 * Bound to one item; track info results are handed to the owner for that item.
 */
final class Audio622479_TrackListener implements Downloader.TrackListener {

    final Audio622479 audio;
    final AudioItem item;

    Audio622479_TrackListener(Audio622479 owner, AudioItem audioItem) {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfoResult result) {
        // Passes on the item bound at construction, not one read from the owner.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int errorCode) {
        // Only a reply that is not a status line and an I/O failure keep the URL on the owner;
        // all other failures are ignored.
        if (errorCode == Downloader.ERROR_NOT_STATUS || errorCode == Downloader.ERROR_IO) {
            audio.lastBadHtml = url;
        }
    }
}
