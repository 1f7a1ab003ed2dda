package com.selririx.ringtonesmobilelegends;

final class Audio456076$17 implements ResultCallback
{
    final Audio456076 outer;
    final AudioItem item;

    Audio456076$17(Audio456076 executor, AudioItem item1)
    {
        outer = executor;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Every track-info field is overwritten below, including trackInfoShoutcast, so no value
        // from an earlier track carries over. A null TrackInfo leaves artist, album and year
        // empty.
        outer.removeDialog(3);
        Audio456076.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio456076.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio456076.access$5500(outer);
        outer.showDialog(2);
    }
}
