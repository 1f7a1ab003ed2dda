package com.selririx.ringtonesmobilelegends;

final class Audio456076_TrackInfoItemListener implements DownloadCallbacks.ItemListener

{
    final Audio456076 outer;
    final AudioItem item;

    Audio456076_TrackInfoItemListener(Audio456076 executor, AudioItem item1)
    {
        outer = executor;
        item = item1;
    }

    @Override
    public final void onResult(ResultItem item1)
    {
    	outer.onTrackInfoLoaded(item, item1);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the path, stored in outer.lastBadHtml. Every other code is
        // ignored.
        switch(i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                return;
        }
    }

}
