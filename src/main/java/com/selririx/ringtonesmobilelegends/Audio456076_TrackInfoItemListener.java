/*
 * Passes a download's outcome for one audio item to the activity: a result goes with that item to
 * onTrackInfoLoaded, and an error may record its url.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456076_TrackInfoItemListener implements DownloadCallbacks.ItemListener

{
    final Audio456076 outer;
    /**
     * Kept because onResult receives only the ResultItem, so the item must come from here.
     */
    final AudioItem item;

    Audio456076_TrackInfoItemListener(Audio456076 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ResultItem result)
    {
    	outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the path, stored in outer.lastBadHtml. Every other code is
        // ignored.
        switch(code) {
            case -3:
            case -1:
                // The url is only stored; this listener removes no dialog and shows nothing.
                outer.lastBadHtml = url;
                return;
        }
    }

}
