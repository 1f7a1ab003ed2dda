/*
 * Runnable that shows the track-info dialog with only the item's title and description. It closes
 * the progress dialog, clears the task and pending item, blanks the other fields and resets the
 * scroll.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456069_TrackInfoRunnable implements Runnable {
	final Audio456069 audio;
	final AudioItem item;

	Audio456069_TrackInfoRunnable(Audio456069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio456069.PROGRESS_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio456069.DIALOG_TRACK_INFO);
	}
}
