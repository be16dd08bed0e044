/*
 * Builds the runway landscape by adding a runway part, a cars part and a planes part, and keeps
 * the planes part reachable through getPlanes.
 */
package app.planes;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.RunawayPart;

public class RunawayRoot extends LandscapePart {
    private final PlanesPart planes;

    public RunawayRoot() {

        RunawayPart runaway = new RunawayPart("runaway_mc", 200);
        add(runaway);

        CarsPart cars = new CarsPart("cars", "ground_mc");
        cars.vectorY = 865;
        add(cars);

        planes = new PlanesPart("planes", "ground_mc");
        planes.vectorY = 865;
        add(planes);
    }

    public PlanesPart getPlanes() {
        return planes;
    }

}
