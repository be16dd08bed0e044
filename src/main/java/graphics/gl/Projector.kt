package graphics.gl

import kotlin.math.tan

/**
 * A perspective camera for a landscape's actors: a vertical field of view, the screen y of its
 * centre and the viewport's height. A point at depth z shows at [scaleAt] of its size, [projectY]
 * below the centre.
 */
class Projector {
    /**
     * Degrees. With 90, viewport height 1000 and z 10, scaleAt is 1000 / (2 * tan 45 * 10) = 50,
     * so y 2 shows 100 above centerY. z must not be 0.
     */
    private var fovY = 45f
    private var centerY = 0f
    private var viewportHeight = 1f

    fun setFovY(degrees: Float) {
        fovY = degrees
    }

    fun setCenterY(y: Float) {
        centerY = y
    }

    fun setViewportHeight(height: Float) {
        viewportHeight = height
    }

    /** Screen pixels a world unit at depth z. */
    fun scaleAt(z: Float): Float = viewportHeight / (2f * tan(Math.toRadians(fovY / 2.0)).toFloat() * z)

    /** The screen y of a point at height y (up) and depth z. */
    fun projectY(y: Float, z: Float): Float = centerY - y * scaleAt(z)
}
