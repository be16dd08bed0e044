package app.util;

import android.content.res.Configuration;

import core.AppContext;

/** The size class of the device's screen. */
public final class FeatureCheck {
    public static final FeatureCheck INSTANCE = new FeatureCheck();

    private FeatureCheck() {
    }

    public static boolean isSmall() {
        return sizeClass() == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** A large or extra large screen: a tablet. */
    public static boolean isLarge() {
        return sizeClass() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A phone's screen, smaller than large: the HUD takes its compact sizes. */
    public static boolean isCompact() {
        return !isLarge();
    }

    private static int sizeClass() {
        return AppContext.get().getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
