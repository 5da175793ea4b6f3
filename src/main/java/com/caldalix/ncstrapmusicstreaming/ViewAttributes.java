package com.caldalix.ncstrapmusicstreaming;

/**
 * The attribute sets that the app's own views read, as declared in res/values/attrs.xml.
 */
final class ViewAttributes {

    static final class Styleable {
        /**
         * 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
