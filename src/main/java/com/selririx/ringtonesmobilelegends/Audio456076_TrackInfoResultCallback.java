/*
 * Handles the result of a metadata lookup for an AudioItem: it closes the metadata dialog, fills
 * the activity's track-info fields from the item and the result, blanks artist, album and year
 * when the result is null, and opens the track-info dialog.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456076_TrackInfoResultCallback implements ResultCallback
{
    final Audio456076 outer;
    final AudioItem item;

    Audio456076_TrackInfoResultCallback(Audio456076 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        outer.removeDialog(Audio456076.CACHEID_DIALOG_METADATA);
        // Clearing metadataTask and pendingTrackItem marks the lookup as finished for the
        // activity.
        outer.metadataTask = null;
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
        // The scroll position is reset so each newly shown track starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(Audio456076.CACHEID_DIALOG_TRACKINFO);
    }
}
