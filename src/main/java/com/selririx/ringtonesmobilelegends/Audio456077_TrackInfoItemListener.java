package com.selririx.ringtonesmobilelegends;

/**
 * Passes track info results and failures on to the activity.
 */
final class Audio456077_TrackInfoItemListener implements DownloadCallbacks.ItemListener {

    Audio456077_TrackInfoItemListener(Audio456077 pthis, AudioItem item_f) {
        item = item_f;
        outer = pthis;
    }

    private final AudioItem item;
    private final Audio456077 outer;

    @Override
    public final void onResult(ResultItem item_s) {
        outer.showTrackInfo(item, item_s);
    }

    @Override
    public final void onError(String item_s, int item_i) {
        // Only codes -3 and -1 store the text in lastBadHtml; all other codes are ignored.
        if (item_i != -3 && item_i != -1) {
            return;
        }

        outer.lastBadHtml = item_s;
    }
}
