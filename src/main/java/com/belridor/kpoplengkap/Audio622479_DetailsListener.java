/*
 * When tag details for one item arrive, closes the progress dialog on Audio622479 and clears its
 * metadataTask and pending item. It then copies the title, description and any tags into the
 * owner's trackInfo fields and opens the track-info dialog.
 */
package com.belridor.kpoplengkap;

final class Audio622479_DetailsListener implements TrackDetailsListener {

    final Audio622479 audio;
    final AudioItem item;

    Audio622479_DetailsListener(Audio622479 owner, AudioItem audioItem) {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails info) {
        // A null info clears artist, album and year, so values from an earlier track are not
        // shown. The shoutcast field is always cleared.
        audio.removeDialog(Audio622479.DIALOG_GETTING_TRACK_INFO);
        // Cleared first, so the owner no longer holds the finished task.
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The saved scroll offset for the new text starts at 0.
        audio.trackInfoScrollY = 0;
        // Set before the dialog is shown, so the dialog is built with the flag already true.
        audio.showingTrackInfo = true;
        audio.gettingTrackInfoForItem = null;
        audio.showDialog(Audio622479.DIALOG_TRACK_INFO);
    }
}
