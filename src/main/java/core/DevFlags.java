package core;

/** Build and debugging switches, set by the host at start. */
public final class DevFlags {
    public static boolean isDebug;
    public static boolean isTest;
    public static boolean isBeta;
    /**
     * Like isSignInSupported and inspectorAllowClip, this is true before the host sets anything.
     * isBetaOrDebug is not derived from isBeta or isDebug here.
     */
    public static boolean isRelease = true;
    public static boolean isBetaOrDebug;
    public static boolean isDevBuild;
    public static boolean strictMode;
    public static boolean glChecks;
    public static boolean focusDisabled;
    public static boolean showToasts;
    public static boolean useTimeFormat;
    public static boolean restrictedUi;
    public static boolean simplifiedUi;
    public static boolean isKiosk;
    public static boolean isDemo;
    public static boolean isExtendedStage;
    public static boolean hideWeatherOverlay;
    public static boolean hideLabels;
    public static boolean noReportWeather;
    public static boolean noUgc;
    public static boolean moreButtonEnabled;
    public static boolean extraOffsetEnabled;
    /** A build without ads: a rewarded video is taken as watched. */
    public static boolean isAdFree;
    /** A build that signs in to comment (the sign-in provider's). */
    public static boolean isSignInSupported = true;
    public static int installVersionCode;
    /** Whether the TV screen's inspector clips its pages. */
    public static boolean inspectorAllowClip = true;

    /**
     * Only holds static flags; it is never instantiated.
     */
    private DevFlags() {
    }
}
