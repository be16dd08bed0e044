package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;

/** The sea's colour by the wind's speed in metres a second: deep blue when calm, grey-green in a storm. */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
    public WindToWaterColorInterpolatorForSea() {
        // The speed stops rise in metres a second and pair one to one with the colours, calm to
        // 20.
        super(new float[]{0f, 5f, 10f, 20f}, new int[]{0x2a5f8a, 0x33698a, 0x4a7377, 0x5b6f66});
    }
}
