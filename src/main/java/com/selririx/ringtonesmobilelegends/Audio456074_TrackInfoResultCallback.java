/*
 * Callback that turns a track-info lookup result into the activity's track-info dialog: it closes
 * dialog 3, clears the running task, fills the track fields from the item and the result, then
 * shows dialog 2.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456074_TrackInfoResultCallback implements ResultCallback
{
    final Audio456074 activity;
    final AudioItem item;
    
    Audio456074_TrackInfoResultCallback(final Audio456074 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            // A null result blanks artist, album and year, so no values from an earlier track
            // remain.
            this.activity.trackAlbum = (this.activity.trackArtist = (this.activity.trackYear = ""));
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The fields have to be set before the scroll position is reset and dialog 2 is prepared and shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing the pending item marks the request as handled.
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
