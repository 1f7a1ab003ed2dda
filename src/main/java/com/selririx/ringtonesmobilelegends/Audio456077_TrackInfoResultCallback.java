/*
 * Result callback for a track-info lookup: it closes the progress dialog, clears the task
 * reference and the pending item, fills the activity's track-info fields, and opens dialog id 2.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456077_TrackInfoResultCallback implements ResultCallback {
        
          Audio456077_TrackInfoResultCallback(Audio456077 activity, AudioItem audioItem)
          {
            item = audioItem;
            outer = activity;
          }
          
          private final AudioItem item;
          private final Audio456077 outer;

          @Override
          public final void onResult(TrackInfo trackInfo)
          {
            outer.removeDialog(Audio456077.DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            // Title and description always come from the item; when trackInfo is null, artist,
            // album and year are blanked rather than left from an earlier lookup.
            if (trackInfo != null)
            {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
            }
            else
            {
              outer.trackInfoArtist = "";
              outer.trackInfoAlbum = "";
              outer.trackInfoYear = "";
            }
            // The shoutcast field is always blank on this path.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Scroll position resets so the dialog opens at the top.
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackInfoItem = null;
            outer.showDialog(2);
          }
}
