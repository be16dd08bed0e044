package yo.lib.gl.ui;

import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.TextureBitmap;

/** An arrow image turned about its centre to a direction; its size holds it at any angle. */
public class ArrowControl extends UiControl {
    private final TextureBitmap image;

    public ArrowControl(TextureBitmap image) {
        this.image = image;
        buttonMode = false;
        setInteractive(false);
        // The pivot is at the image's centre, so rotation turns it in place.
        image.setPivotX(image.getWidth() / 2);
        image.setPivotY(image.getHeight() / 2);
        addChild(image);
        float size = Math.max(image.getWidth(), image.getHeight());
        setSizeInternal(size, size, false);
        // With the pivot centred, this puts the image's centre at the centre of the square.
        image.setX(size / 2);
        image.setY(size / 2);
    }

    public TextureBitmap getImage() {
        return image;
    }

    /** The direction in radians, 0 along the image as drawn. */
    public void setDirection(float radians) {
        image.setRotation(radians);
    }
}
