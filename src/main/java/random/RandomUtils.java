package random;

/** Random numbers in a range. */
public final class RandomUtils {
    private RandomUtils() {
    }

    /** A number from min (included) to max (excluded). */
    public static float randomRange(float min, float max) {
        return min + (float) Math.random() * (max - min);
    }

    /** A whole number from min (included) to max (excluded). */
    public static int randomInt(int min, int max) {
        return min + (int) (Math.random() * (max - min));
    }
}
