package floating;

import geom.Point2F;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Where objects float in the landscape's sky, in vector units: from minPoint to maxPoint. A part
 * of the landscape, so that the floating objects beside it find it.
 */
public class FloatingObjectParams extends LandscapePart {
    /**
     * Both null until set; floating objects keep between these two corners, in vector units.
     */
    public Point2F minPoint;
    public Point2F maxPoint;
    /** The distance that floating objects are seen at, NaN for their own. */
    public float distance = Float.NaN;
    /** How fast they float with the wind, 0.1 the usual; NaN for the usual. */
    public float speed = Float.NaN;
}
