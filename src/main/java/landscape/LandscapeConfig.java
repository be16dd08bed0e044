package landscape;

/** Whether landscapes other than the default one are offered. */
public class LandscapeConfig {
    /**
     * Static and mutable, so this is one switch shared by the whole process.
     */
    public static boolean enabled = false;
}
