/*
 * Closes the activity's dialog 3, then shows a long toast saying track info could not be loaded,
 * all packed as a Runnable to run later.
 */
package com.selririx.ringtonesmobilelegends;

import android.widget.Toast;

final class Audio456074_ErrorToastRunnable implements Runnable
{
    /**
     * Gives the toast its context.
     */
    final Audio456074 activity;
    
    Audio456074_ErrorToastRunnable(final Audio456074 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so it doesn't stay open.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
