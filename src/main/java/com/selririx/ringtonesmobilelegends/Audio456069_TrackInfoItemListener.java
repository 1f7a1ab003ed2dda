/*
 * Download listener for track info: it passes a result to showTrackInfo and stores the response in
 * lastHtml for error codes -3 and -1.
 */
package com.selririx.ringtonesmobilelegends;

final class Audio456069_TrackInfoItemListener implements DownloadCallbacks.ItemListener {
	final Audio456069 audio;
	final AudioItem item;

	Audio456069_TrackInfoItemListener(Audio456069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ResultItem result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int code) {
		switch (code) {
			case -3:
			case -1:
				audio.lastHtml = response;
				break;
		}
	}
}
