package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.SolidRect;

/**
 * A landscape of a photo (a remote landscape or one of the user's own): the photo is the land
 * layer, over the view's own sky, which shows where the photo is transparent (its sky erased).
 */
public class PhotoLandscape extends Landscape {
    /**
     * The view's own sky colour. It shows wherever the photo is transparent.
     */
    private static final int SKY_COLOR = 0x7fb2e5;

    @Override
    protected void doInit() {
        attachTexture(new RenderTexture(this));
        getView().parts.add(new LandLandscape());
    }

    @Override
    protected void doAttachContent() {
        SolidRect sky = new SolidRect();
        sky.name = "sky";
        sky.setColor(SKY_COLOR);
        sky.setSize(getDefinition().getWidth(), getDefinition().getHeight());
        // Index 0 puts the sky below the photo, so it shows only through the photo's transparent
        // pixels.
        getView().getContent().addChildAt(sky, 0);
    }
}
