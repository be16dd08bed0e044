package texture

import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.TextureRegion

/**
 * The nine parts of a region for a nine-slice: [margins] is the stretchable centre inside the
 * [base] region (x, y from its top-left corner); the corners, edges and centre are cut around it.
 */
class TextureSet(private val base: TextureRegion, private val margins: FloatRect) {
    fun base(): TextureRegion = base

    fun margins(): FloatRect = margins

    fun topLeft() = part(0, 0)
    fun topCenter() = part(1, 0)
    fun topRight() = part(2, 0)
    fun middleLeft() = part(0, 1)
    fun middleCenter() = part(1, 1)
    fun middleRight() = part(2, 1)
    fun bottomLeft() = part(0, 2)
    fun bottomCenter() = part(1, 2)
    fun bottomRight() = part(2, 2)

    private fun part(column: Int, row: Int): TextureRegion {
        val frame = base.frame
        // The cut lines along x are the left edge, both margin edges and the right edge. Margins x
        // 8 and width 84 on a 100-wide frame give 0, 8, 92, 100.
        val xs = floatArrayOf(0f, margins.x, margins.x + margins.width, frame.width)
        val ys = floatArrayOf(0f, margins.y, margins.y + margins.height, frame.height)
        // Offsets are added to the frame's corner in the texture, so each part stays inside the
        // base region.
        return TextureRegion(base.texture, FloatRect(frame.x + xs[column], frame.y + ys[row], xs[column + 1] - xs[column], ys[row + 1] - ys[row]))
    }
}
