package views;

/** Android lists: in production mode they hide what only developers look at. */
public class ListConfig {
    /**
     * This is static, so one switch covers every list in the process; it is true by default.
     */
    public static boolean productionMode = true;
}
