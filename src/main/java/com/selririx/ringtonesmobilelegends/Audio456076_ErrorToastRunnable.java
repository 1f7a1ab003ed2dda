/*
 * Runs on the activity when track info can't be fetched: it closes the metadata progress dialog
 * and tells the user with a long toast.
 */
package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio456076_ErrorToastRunnable
    implements Runnable
{

    final Audio456076 outer;

    Audio456076_ErrorToastRunnable(Audio456076 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio456076.CACHEID_DIALOG_METADATA);
        // Dialog 3 is removed without showing dialog 2.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
