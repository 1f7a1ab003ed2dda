/*
 * Dismisses the getting-track-info dialog on the given Audio456077 activity and shows a long toast
 * saying the track info could not be fetched.
 */
package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio456077_ErrorToastRunnable implements Runnable {

          Audio456077_ErrorToastRunnable(Audio456077 activity) {
            outer = activity;
          }
          private final Audio456077 outer;

          @Override
          public final void run() {
            outer.removeDialog(Audio456077.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
}
