package random;

import geom.Point2F;

/** Random numbers in a range. */
public final class RandomUtils {
    private RandomUtils() {
    }

    /** A number from min (included) to max (excluded). */
    public static float randomRange(float min, float max) {
        // Math.random stays below 1, so max is never returned; with min above max the range is
        // reversed.
        return min + (float) Math.random() * (max - min);
    }

    /** A number from range.x to range.y. */
    public static float randomFloat(Point2F range) {
        return randomRange(range.x, range.y);
    }

    /** A whole number from min (included) to max (excluded). */
    public static int randomInt(int min, int max) {
        // The cast truncates, so randomInt(0, 3) gives 0, 1 or 2.
        return min + (int) (Math.random() * (max - min));
    }
}
