/*
 * Adds one sprite part for each nonzero entry in signDistances, named by the entry's one-based
 * index.
 */
package app.landscape.airport;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class SignGroup extends LandscapePart {
    private static final float[] signDistances = new float[]{0.0f, 20.0f, 0.0f, 0.0f, 100.0f, 100.0f, 100.0f, 100.0f};

    public SignGroup() {
        int i = 0;

        for(int n = signDistances.length; i < n; ++i) {
            float distance = signDistances[i];
            // A zero distance skips that slot. Only sign2_mc at distance 20 and sign5_mc through
            // sign8_mc at distance 100 are built.
            if (distance != 0.0F) {
                String path = "sign" + (i + 1) + "_mc";
                SpritePart distancePart = new SpritePart(path, distance);
                this.add(distancePart);
            }
        }

    }
}
