/*
 * Runnable that shows the track-info dialog for one item without looked-up details: it closes
 * dialog 3, clears the task and pending item, takes title and description from the item, blanks
 * artist, album, year and shoutcast, and opens dialog 2.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456074_TrackInfoRunnable implements Runnable
{
    final Audio456074 activity;
    final AudioItem item;
    
    Audio456074_TrackInfoRunnable(final Audio456074 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackAlbum = (this.activity.trackArtist = (this.activity.trackYear = ""));
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
