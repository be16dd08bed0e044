package yo.lib.gl.town.street;

/** The life of the town's streets. */
public class StreetLife {
    /** Whether the town's people come out at all; off keeps streets and balconies empty. */
    public static boolean spawnMen = true;
}
