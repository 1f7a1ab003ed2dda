/*
 * Handles a track-info result: it closes the progress dialog and clears the task and pending item.
 * It fills the activity's fields from the TrackInfo, or with empty strings when that is null,
 * scrolls to the top and shows the dialog.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456069_TrackInfoResultCallback implements ResultCallback {
	final Audio456069 audio;
	final AudioItem item;

	Audio456069_TrackInfoResultCallback(Audio456069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.removeDialog(Audio456069.PROGRESS_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(Audio456069.DIALOG_TRACK_INFO);
	}
}
