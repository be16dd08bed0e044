/*
 * Maps sun elevation in degrees to a sound volume factor that peaks at the horizon.
 */
package yo.lib.mp.gl.sound;

import tween.Easing;

/**
 * Defines sun elevation to sound volume factor ranging from 0 to 1.
 */
public final class SunElevationVolumeCurve {
    public static final SunElevationVolumeCurve INSTANCE = new SunElevationVolumeCurve();

    private SunElevationVolumeCurve() {
    }

    public final float elevationToVolume(double sunElevation) {
        if (Double.isNaN(sunElevation)) return Float.NaN;
        if(sunElevation > 10.0) return Float.NaN;
        // Above the horizon, 10 maps to 0 and 0 maps to 1; below it, 0 maps to 1 and -10 maps to
        // 0.
        return sunElevation > 0.0 ? Easing.interpolate((float) sunElevation, 10.0f, 0.0f,  0.0f, 1.0f): Easing.interpolate((float) sunElevation, 0.0f, -10.0f, 1.0f, 0);
    }
}
