package landscape;

/** The fog of a landscape's air: how far one sees, and its colour. */
public class Fog {
    /** Metres. */
    public float distance = 50000f;
    public int color = 0xc8d4e0;

    /** The density at which the air hides all but 2% of what stands at the distance. */
    public static float computeDensity(float distance) {
        // ln 50 is about 3.912, so 50000 m gives about 7.8e-5, and a zero distance gives infinity.
        return (float) (Math.log(50.0) / distance);
    }
}
