package rs.lib.mp.color;

/** A colour as HSL gives it: hue, saturation and lightness, each from 0 to 1. */
public class Hsl {
    public float hue;
    public float saturation;
    public float lightness;

    public float getLightness() {
        return lightness;
    }

    public void setHue(float value) {
        hue = value;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public void setLightness(float value) {
        lightness = value;
    }

    /** Turns light into dark: the lightness from the other end. */
    public void invert() {
        // Hue and saturation stay; a lightness of 0.2 becomes 0.8.
        lightness = 1f - lightness;
    }
}
