package com.selririx.ringtonesmobilelegends;

/**
 * Attribute sets read by the app's custom views.
 */
public final class ViewAttributes {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
