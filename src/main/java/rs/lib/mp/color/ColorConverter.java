package rs.lib.mp.color;

/** Converts colours between models. */
public final class ColorConverter {
    private ColorConverter() {
    }

    /** The 0xRRGGBB colour as hue, saturation and lightness, into {@code out}. */
    public static Hsl toHsl(int color, Hsl out) {
        float r = (color >> 16 & 0xff) / 255f;
        float g = (color >> 8 & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        out.lightness = (max + min) / 2f;
        out.saturation = d == 0f ? 0f : d / (1f - Math.abs(2f * out.lightness - 1f));
        float hue;
        if (d == 0f) hue = 0f;
        else if (max == r) hue = ((g - b) / d) % 6f;
        else if (max == g) hue = (b - r) / d + 2f;
        else hue = (r - g) / d + 4f;
        out.hue = (hue * 60f + 360f) % 360f;
        return out;
    }
}
