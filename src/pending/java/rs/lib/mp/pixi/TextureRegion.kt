package rs.lib.mp.pixi

class TextureRegion(val texture: Texture, val frame: Rect2) {
    constructor(texture: Texture) : this(texture, TextureFrame(texture))

    /**
     * Frame whose size is always read from the texture, so the region covers the whole texture.
     */
    private class TextureFrame(private val texture: Texture) : Rect2() {
        override fun getWidth(): Float {
            return texture.getWidth()
        }

        override fun getHeight(): Float {
            return texture.getHeight()
        }

        // Ignored on purpose so the frame cannot drift from the texture size.
        override fun setWidth(f: Float) {
            // size always follows the texture
        }

        override fun setHeight(f: Float) {
            // size always follows the texture
        }
    }
}
