package com.belridor.kpoplengkap;

final class Audio622479$18
    implements Runnable
{

    final Audio622479 audio;
    final AudioItem item;

    Audio622479$18(Audio622479 owner, AudioItem audioItem)
    {
        super();
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same path as the TrackInfoCallback handler, but with only a title and description; every
        // other field is blanked.
        audio.removeDialog(3);
        Audio622479.access$5300(audio);
        Audio622479.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622479.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
