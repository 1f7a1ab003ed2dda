/*
 * Handles a finished metadata lookup for one track: it closes the metadata dialog, clears the
 * pending task and item, fills the activity's track-info fields from the result and the item, then
 * opens the track-info dialog.
 */
package com.selririx.ringtonesmobilelegends;

final class TrackInfoResultCallback implements ResultCallback {
  final Audio456075 audio;
  final AudioItem item;

  TrackInfoResultCallback(Audio456075 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    audio.removeDialog(Audio456075.CACHEID_DIALOG_METADATA);
    audio.metadataTask = null;
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      // A null result blanks artist, album and year, so the previous track's values do not carry
      // over.
      audio.trackInfoArtist
          = audio.trackInfoAlbum
          = audio.trackInfoYear
          = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Every field is set before the scroll position is reset.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackItem = null;
    audio.showDialog(Audio456075.CACHEID_DIALOG_TRACKINFO);
  }
}
