package yo.lib.mp.model;

/** Release facts of this build. */
public final class Version {
    /** Whether this is a release build rather than a debug one. */
    public static boolean RELEASE = false;

    /**
     * The class holds static facts only and is never made.
     */
    private Version() {
    }
}
