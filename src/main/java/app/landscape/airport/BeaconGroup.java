/*
 * Creates seventeen non-interactive Beacon parts, beacon1_mc to beacon17_mc, each using the
 * distance at its index in beaconDistances.
 */
package app.landscape.airport;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BeaconGroup extends LandscapePart {
    private static final float[] beaconDistances = new float[]{20.0f, 20.0f, 50.0f, 50.0f, 50.0f, 50.0f, 20.0f, 20.0f, 50.0f, 50.0f, 50.0f, 200.0f, 200.0f, 200.0f, 200.0f, 200.0f, 200.0f};

    public BeaconGroup() {
        int i = 0;

        for(int n = beaconDistances.length; i < n; ++i) {
            float parallaxDistance = beaconDistances[i];
            String name = "beacon" + (i + 1) + "_mc";
            Beacon beacon = new Beacon(name, parallaxDistance);
            // Only the first beacon gets wantContainer. For i = 0 the name is beacon1_mc, the same
            // child that EggHuntBeacon looks up.
            if (i == 0) {
                beacon.wantContainer = true;
            }

            beacon.interactive = false;
            this.add(beacon);
        }

    }
}
