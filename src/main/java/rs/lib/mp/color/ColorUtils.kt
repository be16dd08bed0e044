package rs.lib.mp.color

/**
 * Colour transforms: eight floats, four multipliers (r, g, b, a) then four offsets, so that a
 * colour c becomes c * multiplier + offset.
 */
object ColorUtils {
    /** The identity transform. */
    @JvmStatic
    fun newColorTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** Sets the multipliers to a 0xRRGGBB colour and the offsets to 0, keeping the alpha. */
    @JvmStatic
    fun setColor(transform: FloatArray, color: Int) {
        // Only the rgb multipliers; index 3 (alpha multiplier) and 7 (alpha offset) stay as they
        // were.
        transform[0] = (color shr 16 and 0xff) / 255f
        transform[1] = (color shr 8 and 0xff) / 255f
        transform[2] = (color and 0xff) / 255f
        // Offsets are zeroed so an earlier tint cannot shift the new colour.
        transform[4] = 0f
        transform[5] = 0f
        transform[6] = 0f
    }

    /** Sets the colour as [setColor] does, and the alpha multiplier to [alpha]. */
    @JvmStatic
    fun setColor(transform: FloatArray, color: Int, alpha: Float) {
        setColor(transform, color)
        transform[3] = alpha
    }

    /** The 0xRRGGBB colour of the multipliers. */
    @JvmStatic
    fun getColor(transform: FloatArray): Int {
        // Clamped, as tints and concatenations can leave 0 to 1; the 0.5 rounds, so 0.5 gives 128.
        fun channel(f: Float) = (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return channel(transform[0]) shl 16 or (channel(transform[1]) shl 8) or channel(transform[2])
    }

    /** Into [out]: [first] applied, then [second]. */
    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray {
        // Index 3, alpha, is combined the same way as the colour channels.
        for (i in 0 until 4) {
            val m = first[i] * second[i]
            // (c * m1 + o1) * m2 + o2, so the first offset is scaled by the second multiplier.
            val o = first[i + 4] * second[i] + second[i + 4]
            // Each index is read before it is written, so out may be first or second.
            out[i] = m
            out[i + 4] = o
        }
        return out
    }

    /** Tints the transform towards a 0xRRGGBB colour by the amount, 0 (none) to 1 (all colour). */
    @JvmStatic
    fun tint(transform: FloatArray, color: Int, amount: Float) {
        for (i in 0 until 3) {
            val channel = (color shr (16 - 8 * i) and 0xff) / 255f
            // Example: amount 0.25 keeps 75% of multiplier and offset, and adds 25% of the colour
            // to the offset.
            transform[i] *= 1f - amount
            transform[i + 4] = transform[i + 4] * (1f - amount) + channel * amount
        }
    }

    /** Gives the transform the alpha multiplier, with no alpha offset. */
    fun setAlpha(transform: FloatArray, alpha: Float) {
        transform[3] = alpha
        transform[7] = 0f
    }

    @JvmStatic
    fun multiplyAlpha(transform: FloatArray, alpha: Float) {
        transform[3] *= alpha
        // Both alpha terms are scaled, so the whole alpha result is multiplied.
        transform[7] *= alpha
    }
}
