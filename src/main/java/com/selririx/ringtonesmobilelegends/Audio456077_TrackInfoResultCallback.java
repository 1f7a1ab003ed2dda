package com.selririx.ringtonesmobilelegends;

final class Audio456077_TrackInfoResultCallback implements ResultCallback {
        
          Audio456077_TrackInfoResultCallback(Audio456077 pthis, AudioItem item_f)
          {
            item = item_f;
            outer = pthis;
          }
          
          private final AudioItem item;
          private final Audio456077 outer;

          @Override
          public final void onResult(TrackInfo item_s)
          {
            // Removes dialog 3 and then shows dialog 2 once every track info field has been
            // filled.
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year left blank.
            if (item_s != null)
            {
            outer.trackInfoArtist = item_s.artist;
            outer.trackInfoAlbum = item_s.album;
            outer.trackInfoYear = item_s.year;
            }
            else
            {
              outer.trackInfoArtist = "";
              outer.trackInfoAlbum = "";
              outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackInfoItem = null;
            outer.showDialog(2);
          }
}
