package yo.lib.mp.gl.landscape.parts;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

/**
 * The ground from a near to a far distance, coloured at its distance and snow covered in winter
 * when it takes snow.
 */
public class GroundPart extends SpritePart {
    public final float near;
    public final float far;
    /** Stretched across the view's width. */
    public boolean fitToView;

    public GroundPart(String name, float near, float far) {
        // The distance is the middle of near and far. For example, 10 and 30 give 20.
        super(name, (near + far) / 2f);
        this.near = near;
        this.far = far;
    }

    @Override
    protected void doAttach() {
        float width = dob != null ? artWidth(dob) : 0f;
        if (fitToView && width > 0) {
            dob.setX(0);
            // Stretched to the view's width; for example, art 500 wide in a 1000 view gets scaleX
            // 2. Zero-width art is left alone.
            dob.setScaleX(getView().getWidth() / width);
        }
        super.doAttach();
    }

    /** The width of the object's art at its own scale: up to the right edge of its rightmost piece. */
    private static float artWidth(DisplayObject dob) {
        // A leaf's width comes from DisplayUtil. A container's is its children's farthest right
        // edge, scale included and counted from 0.
        if (!(dob instanceof DisplayObjectContainer)) return DisplayUtil.INSTANCE.getWidth(dob);
        float right = 0f;
        for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
            right = Math.max(right, child.getX() + artWidth(child) * child.getScaleX());
        }
        return right;
    }

    public boolean getSnowCovered() {
        return snowInWinter;
    }

    public void setSnowCovered(boolean value) {
        snowInWinter = value;
        // Applied at once when attached; otherwise it applies on attach.
        if (isAttached) update();
    }
}
