/*
 * Download listener tied to one activity and one item: a result is handed to the activity's
 * showTrackInfo together with that item, while error codes -3 and -1 store the failing URL in
 * lastBadHtml and other codes are ignored.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456072_TrackInfoItemListener implements DownloadCallbacks.ItemListener
{
    final Audio456072 activity;
    final AudioItem item;
    
    Audio456072_TrackInfoItemListener(final Audio456072 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = url;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(final ResultItem resultItem) {
        this.activity.showTrackInfo(this.item, resultItem);
    }
}
