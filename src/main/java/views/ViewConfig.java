package views;

/** Android views: in production mode they hide what only developers look at. */
public class ViewConfig {
    /**
     * This is static, so one switch covers every view in the process; it is true by default.
     */
    public static boolean productionMode = true;
}
