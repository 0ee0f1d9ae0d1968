package com.belridor.kpoplengkap;

final class Audio622479$17 implements TrackDetailsListener {

    final Audio622479 audio;
    final AudioItem item;

    Audio622479$17(Audio622479 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails info) {
        // A null info clears artist, album and year, so values from an earlier track are not
        // shown. The shoutcast field is always cleared.
        audio.removeDialog(3);
        Audio622479.access$5300(audio);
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
        Audio622479.access$5100(audio);
        // Set before showDialog(2), so the dialog is built with the flag already true.
        audio.showingTrackInfo = true;
        Audio622479.access$5500(audio);
        audio.showDialog(2);
    }
}
