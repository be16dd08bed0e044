package yo.lib.gl.stage.landscape.parts;

import smoke.ChimneySmoke;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/** The smoke of a house's chimney. */
public class HouseSmokePart {
    /** Puts smoke at (x, y), vector units in the house's art, seen at the distance. */
    public static ChimneySmoke add(LandscapePart house, float x, float y, float distance) {
        ChimneySmoke smoke = new ChimneySmoke(distance);
        smoke.offsetX = x;
        smoke.offsetY = y;
        // The offsets are set before the smoke joins the house part. It is returned so the caller
        // can tune it further.
        house.add(smoke);
        return smoke;
    }
}
