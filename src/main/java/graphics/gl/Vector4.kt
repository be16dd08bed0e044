/*
 * Holds four floats in one array that every component property reads and writes, so a set through
 * x, xy, xyz, xyzw or the index operator changes v in place. Arithmetic returns new vectors and
 * leaves this one unchanged. rotation builds a 2x2 turn matrix that Vector3.multiply applies.
 */
package graphics.gl

import kotlin.math.cos
import kotlin.math.sin

/**
 * Four floats, as GLSL's vec4 (or a mat2, column by column); [v] holds them for a uniform, with
 * views of their pairs and triple as vectors. Equal when their values are.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    val v = floatArrayOf(x, y, z, w)

    constructor() : this(0f, 0f, 0f, 0f)

    constructor(f: Float) : this(f, f, f, f)

    constructor(xyz: Vector3, w: Float) : this(xyz.x, xyz.y, xyz.z, w)

    constructor(xy: Vector2, zw: Vector2) : this(xy.x, xy.y, zw.x, zw.y)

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

    var w: Float
        get() = v[3]
        set(value) {
            v[3] = value
        }

    var xy: Vector2
        get() = Vector2(x, y)
        set(value) {
            x = value.x
            y = value.y
        }

    var zw: Vector2
        get() = Vector2(z, w)
        set(value) {
            z = value.x
            w = value.y
        }

    var xyz: Vector3
        get() = Vector3(x, y, z)
        set(value) {
            x = value.x
            y = value.y
            z = value.z
        }

    /**
     * Setting copies the values into this vector's array rather than replacing it, so v stays the
     * same array.
     */
    var xyzw: Vector4
        get() = copy()
        set(value) {
            value.v.copyInto(v)
        }

    operator fun get(i: Int) = v[i]

    operator fun set(i: Int, value: Float) {
        v[i] = value
    }

    fun yxwz() = Vector4(y, x, w, z)

    fun copy() = Vector4(x, y, z, w)

    fun plus(o: Vector4) = Vector4(x + o.x, y + o.y, z + o.z, w + o.w)

    fun times(o: Vector4) = Vector4(x * o.x, y * o.y, z * o.z, w * o.w)

    fun times(f: Float) = Vector4(x * f, y * f, z * f, w * f)

    fun minus(f: Float) = Vector4(x - f, y - f, z - f, w - f)

    fun add(f: Float) = Vector4(x + f, y + f, z + f, w + f)

    /**
     * Returns a fresh copy, unlike asArray, which hands out v itself, so writes to that array
     * change this vector.
     */
    fun toFloatArray() = v.copyOf()

    fun asArray() = v

    override fun equals(other: Any?) = other is Vector4 && v.contentEquals(other.v)

    override fun hashCode() = v.contentHashCode()

    companion object {
        /** The 2x2 matrix, column by column, of a turn by the angle in degrees. */
        fun rotation(degrees: Float): Vector4 {
            val a = Math.toRadians(degrees.toDouble())
            val c = cos(a).toFloat()
            val s = sin(a).toFloat()
            // Column by column: (c, s) then (-s, c). At 90 degrees c is about 0 and s is 1, so
            // Vector3.multiply turns y=1, z=0 into about y=0, z=1.
            return Vector4(c, s, -s, c)
        }
    }
}
