/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast blanked, after closing the progress dialog and clearing the task; it then opens
 * dialog id 2, the same dialog the result callback opens.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456077_TrackInfoRunnable implements Runnable {
        
          Audio456077_TrackInfoRunnable(Audio456077 activity, AudioItem audioItem)
          {
            item = audioItem;
            outer = activity;
          }
          
          private final AudioItem item;
          private final Audio456077 outer;

          @Override
          public final void run()
          {
            outer.removeDialog(Audio456077.DIALOG_GETTING_TRACK_INFO);
            outer.trackInfoTask = null;

            // Unlike the result callback, the pending item is cleared here before the fields and
            // showingTrackInfo are set.
            outer.pendingTrackInfoItem = null;

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Scroll position resets so the dialog opens at the top.
            outer.trackInfoScrollY = 0;

            // showingTrackInfo is set just before showDialog, after every field is filled.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
          }
        }
