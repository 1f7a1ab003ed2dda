package com.selririx.ringtonesmobilelegends;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(). The screens
 * use it to blink the paused time label.
 */
public class BlinkHandler implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a second start restarts it rather than adding a second series. */
    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        blink.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
