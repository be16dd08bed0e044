package rs.lib.mp.gl.ui;

import rs.lib.mp.pixi.SolidRect;

/**
 * The skin a button has when its theme gives it none: a rectangle in the palette's background
 * colour and alpha, or in the colour and alpha set on it, shown darker while pressed.
 */
public class ButtonSkin extends PaletteSkin {
    public ButtonSkin() {
        super(new SolidRect());
        // Palette names are used until setColor or setAlpha replace them with fixed values.
        setColorName("backgroundColor");
        setAlphaName("backgroundAlpha");
    }

    /** A fixed colour, 0xRRGGBB, in place of the palette's, in both schemes. */
    @Override
    public void setColor(int color) {
        setColorValue(color);
        setDarkColorValue(color);
    }

    /** A fixed alpha in percent (80 is 0.8), in place of the palette's, in both schemes. */
    public void setAlpha(int percent) {
        // Divided by a float, so 50 gives 0.5 rather than 0.
        setAlphaValue(percent / 100f);
        setDarkAlphaValue(percent / 100f);
    }
}
