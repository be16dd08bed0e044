package yo.lib.skyeraser.colorkill;

/** Works out the differences a tolerance allows: 50 allows 70 degrees of hue, 0.15 of saturation and 70 of value each way; 0 none, 100 twice that. */
public final class HsvToleranceCalculator {
    private static final float[] AT_50 = {70f, 0.15f, 70f};

    private HsvToleranceCalculator() {
    }

    public static void calculate(HsvTolerance tolerance) {
        // Float division: 25 gives k = 0.5, so hue ±35, saturation ±0.075 and value ±35.
        float k = tolerance.getValue() / 50f;
        for (int i = 0; i < 3; i++) {
            tolerance.getMaxValues()[i] = AT_50[i] * k;
            // The lower bound always mirrors the upper one.
            tolerance.getMinValues()[i] = -AT_50[i] * k;
        }
    }
}
