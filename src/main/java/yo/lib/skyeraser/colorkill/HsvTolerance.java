package yo.lib.skyeraser.colorkill;

/**
 * A tolerance, 0 to 100, and the ranges of hue, saturation and value differences it allows, which
 * {@link HsvToleranceCalculator} works out.
 */
public class HsvTolerance {
    private int value;
    /**
     * All zero until HsvToleranceCalculator.calculate fills them.
     */
    private final float[] maxValues = new float[3];
    private final float[] minValues = new float[3];

    public HsvTolerance(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // The ranges are not worked out again here; call HsvToleranceCalculator.calculate after a
        // change.
        this.value = value;
    }

    /** The largest differences allowed: hue (degrees), saturation, value. */
    public float[] getMaxValues() {
        // The array itself is returned, not a copy; that is how the calculator fills it.
        return maxValues;
    }

    public float[] getMinValues() {
        return minValues;
    }
}
