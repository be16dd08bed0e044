package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.TouchPoint;

/**
 * The walkable ground of a landscape's view: its outline from left to right in vector units,
 * where two points of one x make a vertical step.
 */
public class GroundPath {
    /**
     * The array is held as given, not copied.
     */
    public final TouchPoint[] points;

    public GroundPath(TouchPoint[] points) {
        this.points = points;
    }
}
