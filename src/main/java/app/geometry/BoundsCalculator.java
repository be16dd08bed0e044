package app.geometry;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

public interface BoundsCalculator {
   /**
    * Fills and returns a bounding rectangle for the given objects under the given constraints.
    */
   Rect2 calculate(ArrayList<DisplayObject> objects, LayoutConstraints constraints, Rect2 result);
}
