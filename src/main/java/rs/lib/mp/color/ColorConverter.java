/*
 * Converts a packed 0xRRGGBB integer into HSL, each component 0 to 1, written into a caller's Hsl.
 */
package rs.lib.mp.color;

/** Converts colours between models. */
public final class ColorConverter {
    private ColorConverter() {
    }

    /** The HSL of the 0xRRGGBB colour, into {@code out}. */
    public static Hsl rgbToHsl(int color, Hsl out) {
        float r = (color >> 16 & 0xff) / 255f;
        float g = (color >> 8 & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        out.lightness = (max + min) / 2f;
        out.saturation = d == 0 ? 0f : d / (1f - Math.abs(2 * out.lightness - 1f));
        // Sextant of the hue; +6 and %6 wrap negatives: magenta 0xFF00FF gives ((0-1)/1+6)%6 = 5,
        // so hue 5/6.
        float h = d == 0 ? 0f : max == r ? ((g - b) / d + 6) % 6 : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
        out.hue = h / 6f;
        return out;
    }
}
