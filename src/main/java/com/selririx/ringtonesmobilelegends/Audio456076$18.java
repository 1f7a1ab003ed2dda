package com.selririx.ringtonesmobilelegends;

final class Audio456076$18
    implements Runnable
{

    final Audio456076 outer;
    final AudioItem item;

    Audio456076$18(Audio456076 executor, AudioItem item1)
    {
        outer = executor;
        item = item1;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo in Audio456076$17: only title and description
        // come from the item.
        outer.removeDialog(3);
        Audio456076.access$5300(outer);
        Audio456076.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio456076.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
