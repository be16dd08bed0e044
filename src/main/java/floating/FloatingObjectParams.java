package floating;

import geom.Point2F;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Where objects float in the landscape's sky, in vector units: from minPoint to maxPoint. A part
 * of the landscape, so that the floating objects beside it find it.
 */
public class FloatingObjectParams extends LandscapePart {
    public Point2F minPoint;
    public Point2F maxPoint;
}
