/*
 * Item listener for a track-info lookup: a result is passed with the original item to
 * showTrackInfo, and an error with code -3 or -1 stores its URL in lastBadHtml, while other codes
 * are ignored.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456077_TrackInfoItemListener implements DownloadCallbacks.ItemListener {

    Audio456077_TrackInfoItemListener(Audio456077 activity, AudioItem audioItem) {
        item = audioItem;
        outer = activity;
    }

    private final AudioItem item;
    private final Audio456077 outer;

    @Override
    public final void onResult(ResultItem result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code != -3 && code != -1) {
            return;
        }

        outer.lastBadHtml = url;
    }
}
