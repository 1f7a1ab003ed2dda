/*
 * A Runnable that closes the metadata dialog on the given activity and shows a long toast saying
 * the track info could not be fetched.
 */
package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
  final Audio456075 audio;


  ErrorToastRunnable(Audio456075 activity) {
    audio = activity;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio456075.CACHEID_DIALOG_METADATA);
    Toast.makeText(audio, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
  }
}
