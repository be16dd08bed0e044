package rs.lib.mp.color;

/** Converts colours between models. */
public final class ColorConverter {
    private ColorConverter() {
    }

    /** The HSL lightness of the 0xRRGGBB colour, into {@code out}. */
    public static Hsl toHsl(int color, Hsl out) {
        float r = (color >> 16 & 0xff) / 255f;
        float g = (color >> 8 & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        out.lightness = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2f;
        return out;
    }
}
