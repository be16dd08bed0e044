package rs.lib.mp.color;

/** Arithmetic on 0xRRGGBB colours. */
public final class ColorMath {
    private ColorMath() {
    }

    /** The colour the ratio of the way from {@code from} to {@code to}: 0 gives from, 1 gives to. */
    public static int mix(int from, float ratio, int to) {
        int result = 0;
        // Only the three bytes from shift 0 to 16 are mixed; an alpha byte above them is dropped.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            // Example: 0x00 to 0xff at ratio 0.5 rounds 127.5 to 128.
            result |= Math.round(a + (b - a) * ratio) << shift;
        }
        return result;
    }

    /** The colours multiplied channel by channel, as a light of one colour on a surface of the other. */
    public static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // The division truncates: 0xff with 0x80 gives 128, 0x80 with 0x80 gives 64.
            result |= ((a >> shift & 0xff) * (b >> shift & 0xff) / 255) << shift;
        }
        return result;
    }
}
