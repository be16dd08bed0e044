/*
 * Wraps one display object for swaying and tinting. Rotation is set on the root object, while
 * color transforms go to its body_mc child, or to the object itself, and a second transform goes
 * to snow_mc when that child exists.
 */
package app.scenery;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

public class SwayElement {
    /**
     * Phase in radians, advanced by PineTree. It is not the rotation, which setAngle derives from
     * the sine of this phase.
     */
    public float angle = 0;
    private DisplayObject rootPart;
    private DisplayObject bodyPart;
    private DisplayObject snowPart;

    public SwayElement(DisplayObject dob) {
        rootPart = dob;
        if (rootPart instanceof DisplayObjectContainer) {
            DisplayObjectContainer root = (DisplayObjectContainer) rootPart;
            bodyPart = root.getChildByNameOrNull("body_mc");
            snowPart = root.getChildByNameOrNull("snow_mc");
        }

        // Objects that are not containers, and containers without body_mc, are tinted as a whole.
        if (bodyPart == null) {
            bodyPart = dob;
        }
    }

    public void setAngle(float angle) {
        // Rotating the root turns the body and snow parts together.
        rootPart.setRotation(angle);
    }

    public void applyMatrices(float[] cm1, float[] cm2) {
        DisplayUtil.applyColorTransform(bodyPart, cm1);
        if (snowPart != null) {
            DisplayUtil.applyColorTransform(snowPart, cm2);
        }
    }
}
