package graphics.gl

import kotlin.math.sqrt

/** Three floats, as GLSL's vec3; made from a 0xRRGGBB colour, its channels from 0 to 1. */
class Vector3(x: Float, y: Float, z: Float) {
    val v = floatArrayOf(x, y, z)

    constructor(f: Float) : this(f, f, f)

    /**
     * 0xff8000 gives (1, 0.502, 0); bits above the lower 24 are ignored.
     */
    constructor(rgb: Int) : this((rgb shr 16 and 0xff) / 255f, (rgb shr 8 and 0xff) / 255f, (rgb and 0xff) / 255f)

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

    var z: Float
        get() = v[2]
        set(value) {
            v[2] = value
        }

    /**
     * A new vector; changing it leaves this one as it is.
     */
    val xz: Vector2
        get() = Vector2(x, z)

    fun copy() = Vector3(x, y, z)

    fun set(o: Vector3) {
        // Copies the values; the two stay separate.
        o.v.copyInto(v)
    }

    /** Turns y and z by a 2x2 matrix (a turn about the x axis), in place. */
    fun multiply(matrix: Vector4): Vector3 {
        val m = matrix.v
        // m holds the columns (m0, m1) and (m2, m3), as Vector4.rotation makes them; both results
        // use the old y and z, hence the temporaries.
        val y2 = m[0] * y + m[2] * z
        val z2 = m[1] * y + m[3] * z
        y = y2
        z = z2
        return this
    }

    fun normalize() {
        val length = sqrt(x * x + y * y + z * z)
        if (length > 0f) {
            x /= length
            y /= length
            z /= length
        }
    }

    /** Channel by channel. */
    fun mul(o: Vector3) = Vector3(x * o.x, y * o.y, z * o.z)

    fun scale(f: Float) = Vector3(x * f, y * f, z * f)

    fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)

    override fun equals(other: Any?) = other is Vector3 && v.contentEquals(other.v)

    override fun hashCode() = v.contentHashCode()
}
