package rs.lib.mp.color;

/** A colour's lightness, from 0 (black) to 1 (white), as HSL gives it. */
public class Hsl {
    public float lightness;

    public float getLightness() {
        return lightness;
    }
}
