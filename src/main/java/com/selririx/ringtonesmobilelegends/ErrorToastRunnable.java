package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
  final Audio456075 audio;


  ErrorToastRunnable(Audio456075 Audio) {
    audio = Audio;
  }

  @Override
  public final void run() {
    // The dialog is removed before the toast; audio is the toast's Context.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
  }
}
