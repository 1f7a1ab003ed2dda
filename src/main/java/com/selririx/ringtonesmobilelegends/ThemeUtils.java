package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the screens' colours from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour value of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The primary and secondary text colours of a theme style. */
    public static int[] getThemeStyle(Context context, int styleRes) {
        TypedArray colors = context.obtainStyledAttributes(styleRes,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[] {colors.getColor(0, 0xDFFFFFFF), colors.getColor(1, 0x8AFFFFFF)};
        } finally {
            colors.recycle();
        }
    }

    /** The colour of text and controls on the style's background. */
    public static int getTextColor(int[] style) {
        return style[0];
    }

    /** The colour of a control that is off: the style's secondary colour. */
    public static int getMutedColor(int[] style, int primary) {
        return style[1];
    }
}
