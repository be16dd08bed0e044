/*
 * Groups two foreground ground strips and four stone sprites under one landscape part, with each
 * child given its own parallax distance of 200 or 260.
 */
package app.landscape;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class StoneGroup extends LandscapePart
{
    /**
     * Heights are indexed by stone number minus one, so stone 1 uses entry 0.
     */
    private static final float[] stoneHeights = {10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f};

    public StoneGroup() {
        super();

        GroundPart p;

        p = new GroundPart("leftForeground_mc", 10, 400);
        p.setParallaxDistance(200);
        add(p);
        p.snowInWinter = true;

        p = new GroundPart("rightForeground_mc", 10, 400);
        p.setParallaxDistance(260);
        p.snowInWinter = true;
        add(p);

        addStone(3, 200);
        addStone(4, 200);
        addStone(5, 260);
        addStone(8, 260);

    }

    /**
     * Takes a 1-based stone number, e.g. 5 gives height stoneHeights[4] = 30 and the name
     * stone5_mc; numbers outside 1 to 9 throw ArrayIndexOutOfBoundsException.
     */
    private void addStone(int index, float parallaxDistance) {
        float h = stoneHeights[index - 1];
        String name = "stone" + index + "_mc";
        SpritePart e = new SpritePart(name, h);
        e.setParallaxDistance(parallaxDistance);
        add(e);
    }
}
