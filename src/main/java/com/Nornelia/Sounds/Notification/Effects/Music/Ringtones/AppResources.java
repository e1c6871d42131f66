package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The app's styleables by the names its views read them under.
 */
final class AppResources {

    private AppResources() {}

    static final class Styleable {

        /**
         * Index 0 the adjust flags, 1 heightRatio, 2 the ancestor view id, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {}
    }
}
