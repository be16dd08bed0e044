package mathutil

/** Float helpers of the HUD's drag arithmetic. */
object MathUtil {
    /**
     * If either argument is NaN the result is b, unlike Math.min, which gives NaN.
     */
    @JvmStatic
    fun min(a: Float, b: Float): Float = if (a < b) a else b

    @JvmStatic
    fun max(a: Float, b: Float): Float = if (a > b) a else b
}
