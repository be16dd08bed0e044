package rs.lib.mp.color;

/** Colours at points of a scale, and the colours between them, mixed. */
public class ColorInterpolator {
    private final float[] points;
    private final int[] colors;

    /** The points in increasing order, a 0xRRGGBB colour each. */
    public ColorInterpolator(float[] points, int[] colors) {
        // The arrays are kept, not copied; they need the same length and at least one point.
        this.points = points;
        this.colors = colors;
    }

    /** The colour at the value: a stop's own, a mix of the two about it, or an end's beyond the ends. */
    public Integer get(float value) {
        // NaN fails every comparison, so it is sent to the first colour here.
        if (Float.isNaN(value) || value <= points[0]) return colors[0];
        for (int i = 1; i < points.length; i++) {
            if (value <= points[i]) {
                // Example: points 0 and 10 with value 2.5 give ratio 0.25.
                return ColorMath.mix(colors[i - 1], (value - points[i - 1]) / (points[i] - points[i - 1]), colors[i]);
            }
        }
        return colors[colors.length - 1];
    }
}
