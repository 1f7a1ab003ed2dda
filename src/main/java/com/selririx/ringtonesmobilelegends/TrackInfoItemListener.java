/*
 * Passes a track's download result on to the activity; on error it keeps the returned HTML only
 * for codes -3 and -1 and ignores other codes.
 */
package com.selririx.ringtonesmobilelegends;

final class TrackInfoItemListener implements DownloadCallbacks.ItemListener {
  final Audio456075 audio;
  final AudioItem item;

  TrackInfoItemListener(Audio456075 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ResultItem trkInfo) {
    audio.onTrackInfoLoaded(item, trkInfo);
  }

  @Override
  public final void onError(String badHtml,
      int badCode) {
    if (badCode == -3
        || badCode == -1) {
      audio.lastBadHtml = badHtml;
    }
  }
}
