package rs.lib.mp.color;

/** A colour as hue (degrees), saturation and lightness (0 to 1). */
public class Hsl {
    public float hue;
    public float saturation;
    public float lightness;

    public float getLightness() {
        return lightness;
    }
}
