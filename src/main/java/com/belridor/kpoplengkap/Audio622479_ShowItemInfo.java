/*
 * A Runnable that shows the Audio622479 track-info dialog for an item without any tag lookup,
 * taking the title and description from the item.
 */
package com.belridor.kpoplengkap;

final class Audio622479_ShowItemInfo
    implements Runnable
{

    final Audio622479 audio;
    final AudioItem item;

    Audio622479_ShowItemInfo(Audio622479 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same path as the TrackInfoCallback handler, but with only a title and description; every
        // other field is blanked.
        audio.removeDialog(Audio622479.DIALOG_GETTING_TRACK_INFO);
        audio.metadataTask = null;
        // Clearing the task and the pending item as the details listener does leaves both paths
        // with the same owner state.
        audio.gettingTrackInfoForItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio622479.DIALOG_TRACK_INFO);
    }
}
