/*
 * STAND-IN: the ad service is not part of this build. AdHelper takes the screens' ad calls and
 * does nothing; the ad container stays empty.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the container. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would refresh the shown ads. */
    public static void refresh() {
    }
}
