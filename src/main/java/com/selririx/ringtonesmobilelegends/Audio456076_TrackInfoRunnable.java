/*
 * Shows the track info dialog from the item alone: it closes the metadata dialog, clears the task
 * and pending item, and fills every track-info field from the item's title and description.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456076_TrackInfoRunnable
    implements Runnable
{

    final Audio456076 outer;
    final AudioItem item;

    Audio456076_TrackInfoRunnable(Audio456076 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null TrackInfo in Audio456076_TrackInfoResultCallback: only
        // title and description come from the item.
        outer.removeDialog(Audio456076.CACHEID_DIALOG_METADATA);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so no scroll position from an earlier track carries over.
        outer.trackInfoScrollY = 0;
        // Set before showDialog, so the flag is already true when the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio456076.CACHEID_DIALOG_TRACKINFO);
    }
}
