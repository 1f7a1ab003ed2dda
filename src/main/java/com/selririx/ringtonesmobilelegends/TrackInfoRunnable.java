package com.selririx.ringtonesmobilelegends;

final class TrackInfoRunnable implements Runnable {
  final Audio456075 audio;
  final AudioItem item;

  TrackInfoRunnable(Audio456075 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows only the item's own title and description; every other field is blanked.
    audio.removeDialog(Audio456075.CACHEID_DIALOG_METADATA);
    audio.metadataTask = null;
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist
        = audio.trackInfoAlbum
        = audio.trackInfoYear
        = audio.trackInfoShoutcast
        = "";
    audio.trackInfoDescription = item.description;
    // The scroll position is reset after the fields are set, so the view shows them from the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(Audio456075.CACHEID_DIALOG_TRACKINFO);
  }
}
