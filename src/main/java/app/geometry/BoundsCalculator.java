/*
 * Declares one calculation that produces a Rect for a list of display objects under layout
 * constraints, taking a Rect argument.
 */
package app.geometry;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

public interface BoundsCalculator {
   Rect calculate(ArrayList<DisplayObject> objects, LayoutConstraints constraints, Rect result);
}
