package tween;

/** Easing and range mapping. */
public final class Easing {
    private Easing() {
    }

    /**
     * Maps {@code value} from the range [inStart, inEnd] onto [outStart, outEnd], linearly, and
     * clamps it to the ends. Either range may run downwards.
     */
    public static float interpolate(float value, float inStart, float inEnd, float outStart, float outEnd) {
        // A zero-width input range would divide by zero, so values below it give outStart and the
        // rest give outEnd.
        if (inStart == inEnd) return value < inStart ? outStart : outEnd;
        // For example, value 5 in [0, 10] onto [100, 200] gives t 0.5 and the result 150.
        float t = (value - inStart) / (inEnd - inStart);
        if (t < 0f) t = 0f;
        else if (t > 1f) t = 1f;
        return outStart + (outEnd - outStart) * t;
    }
}
