package graphics.gl

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Two floats, as GLSL's vec2; [v] holds them for a uniform. Equal when their values are. */
class Vector2(x: Float, y: Float) {
    /**
     * The storage of x and y; a holder of v sees every change.
     */
    val v = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    constructor(f: Float) : this(f, f)

    var x: Float
        get() = v[0]
        set(value) {
            v[0] = value
        }

    var y: Float
        get() = v[1]
        set(value) {
            v[1] = value
        }

    fun plus(o: Vector2) = Vector2(x + o.x, y + o.y)

    fun minus(o: Vector2) = Vector2(x - o.x, y - o.y)

    fun times(f: Float) = Vector2(x * f, y * f)

    fun dot(o: Vector2) = x * o.x + y * o.y

    /** Makes this vector one long, keeping its direction. */
    fun normalize() {
        val length = sqrt(dot(this))
        // A zero vector stays zero rather than becoming NaN.
        if (length > 0f) {
            x /= length
            y /= length
        }
    }

    /** This vector turned by the degrees, counterclockwise. */
    fun rotate(degrees: Float): Vector2 {
        val a = Math.toRadians(degrees.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        // (1, 0) turned by 90 gives (0, 1), up to float rounding.
        return Vector2(x * c - y * s, x * s + y * c)
    }

    /**
     * Exact float comparison: NaN equals NaN, and 0.0 differs from -0.0.
     */
    override fun equals(other: Any?) = other is Vector2 && v.contentEquals(other.v)

    override fun hashCode() = v.contentHashCode()
}
