/*
 * Runnable that closes the track-info progress dialog on the given activity and shows a long toast
 * saying that track info could not be fetched.
 */
package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio456069_ErrorToastRunnable implements Runnable {
	final Audio456069 audio;

	Audio456069_ErrorToastRunnable(Audio456069 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio456069.PROGRESS_GETTING_TRACK_INFO);
		// Dialog 3 is removed before the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
