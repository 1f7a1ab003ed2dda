package com.selririx.ringtonesmobilelegends;

import android.content.Context;

/**
 * Names the app where a shared text has nothing better to say.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The string resource of the app's name. */
    public static int getDefaultSourceId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
