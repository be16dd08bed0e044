package math

import kotlin.math.PI


/** Numbers as GLSL treats them: clamp, mix, a positive modulo, a smooth ease and a wave. */
object MathUtils {
    /**
     * Throws IllegalArgumentException when min is greater than max, as coerceIn does. A NaN value
     * comes back as NaN.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** a at t = 0, b at t = 1, on a straight line between. */
    @JvmStatic
    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** The remainder of a / b, from 0 up to b even for a negative a. */
    @JvmStatic
    fun mod(a: Float, b: Float): Float = ((a % b) + b) % b

    /** Slow at 0 and 1, fast in the middle (smoothstep) for t from 0 to 1. */
    @JvmStatic
    fun easeInOut(t: Float): Float = t * t * (3f - 2f * t)

    /** A wave from 0 up to 1 and back once a unit of t: 0 at whole numbers, 1 at halves. */
    @JvmStatic
    fun wave(t: Float): Float = (0.5 - 0.5 * kotlin.math.cos(2 * PI * t)).toFloat()
}
