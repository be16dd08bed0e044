package yo.lib.gl.effects.beaconLight;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.TextureBitmap;

/**
 * A turning beacon on a roof: the lamp, and its ray sweeping round it, seen from the side, so the
 * ray grows and shrinks and points left and right as it turns. Coloured by {@link #ctv}.
 */
public class BeaconLight extends DisplayObjectContainer {
    /** The colour transform of the lamp and the ray; call {@link #ctvUpdated} after changing it. */
    public final float[] ctv = ColorUtils.newColorTransform();
    private final TextureBitmap lamp;
    private final TextureBitmap ray;
    private float vectorScale = 1;
    private float rayLength = 100;
    /** Degrees turned each 50 ms. */
    private float angleDelta = 10;
    private float angle;

    public BeaconLight(TextureBitmap lamp, TextureBitmap ray) {
        this.lamp = lamp;
        this.ray = ray;
        // The ray is added before the lamp, so the lamp draws over the ray's root.
        addChild(ray);
        addChild(lamp);
        update();
    }

    public void setVectorScale(float vectorScale) {
        this.vectorScale = vectorScale;
        update();
    }

    /** The ray's length in vector units when it points across. */
    public void setRayLength(float rayLength) {
        this.rayLength = rayLength;
        update();
    }

    public void setAngleDelta(float angleDelta) {
        this.angleDelta = angleDelta;
    }

    public void ctvUpdated() {
        DisplayUtil.applyColorTransform(lamp, ctv);
        DisplayUtil.applyColorTransform(ray, ctv);
    }

    /** Turns the ray by the time passed. */
    public void tick(long deltaMs) {
        // For example, at 10° per 50 ms a 16 ms frame turns 3.2°. The modulo keeps the angle under
        // 360.
        angle = (angle + angleDelta * deltaMs / 50f) % 360;
        update();
    }

    private void update() {
        float rayWidth = ray.getWidth();
        // Before the ray's texture has a width, this skips a division by zero.
        if (rayWidth <= 0) return;
        // 1 pointing right, 0 toward or away from the viewer, -1 left. At 60° the ray is half
        // length and half opaque.
        float across = (float) Math.cos(angle * Math.PI / 180);
        // Dividing by the texture width makes the full ray rayLength * vectorScale long, whatever
        // the texture size. A negative scale mirrors it.
        ray.setScaleX(across * rayLength * vectorScale / rayWidth);
        ray.setAlpha(Math.abs(across));
    }
}
