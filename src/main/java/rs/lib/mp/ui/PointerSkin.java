package rs.lib.mp.ui;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

/**
 * The pointer of a callout such as a tooltip: an image whose pivot is the tip, placed at the point
 * the callout points to and tinted like the callout's background.
 */
public class PointerSkin extends Container {
    private final DisplayObject image;

    /**
     * The image is the only child, so moving this skin moves the tip, which sits at the image's
     * pivot.
     */
    public PointerSkin(DisplayObject image) {
        this.image = image;
        addChild(image);
    }

    public DisplayObject getImage() {
        return image;
    }
}
