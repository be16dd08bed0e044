/*
 * Pairs a texture with the rectangle of it to draw. Built from a texture alone, the frame spans
 * the whole texture, and its size reads the texture's current width and height each time.
 */
package rs.lib.mp.pixi

class TextureRegion(val texture: Texture, val frame: FloatRect) {
    constructor(texture: Texture) : this(texture, TextureFrame(texture))

    private class TextureFrame(private val texture: Texture) : FloatRect() {
        override fun getWidth(): Float {
            return texture.width.toFloat()
        }

        override fun getHeight(): Float {
            return texture.height.toFloat()
        }

        override fun setWidth(f: Float) {
            // size always follows the texture
        }

        override fun setHeight(f: Float) {
            // size always follows the texture
        }
    }
}
