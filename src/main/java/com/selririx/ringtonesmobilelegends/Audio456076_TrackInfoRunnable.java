package com.selririx.ringtonesmobilelegends;

final class Audio456076_TrackInfoRunnable
    implements Runnable
{

    final Audio456076 outer;
    final AudioItem item;

    Audio456076_TrackInfoRunnable(Audio456076 executor, AudioItem item1)
    {
        outer = executor;
        item = item1;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo in Audio456076_TrackInfoResultCallback: only title and description
        // come from the item.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
