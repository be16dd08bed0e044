package yo.lib.mp.gl.landscape.core

import android.opengl.GLES20
import app.texture.GlTexture
import graphics.gl.PixelBuffer
import graphics.gl.TextureData
import rs.lib.mp.pixi.DisplayObject

/**
 * What the water reflects, as a texture for the water's shader: the sky of its source, the colour
 * of its light hazed by the air. Enabled once it has a source; [texture] is brought up to date
 * with validate() before each use.
 */
class LandscapeReflection(private val context: LandscapeContext) : DisplayObject() {
    /**
     * Set once a source is given; a reflection without one reports itself disabled.
     */
    private var source: Sky.Mirror? = null

    val texture: ReflectionTexture by lazy { ReflectionTexture() }

    fun isEnabled(): Boolean = source != null

    fun setSource(mirror: Sky.Mirror) {
        source = mirror
    }

    /** One texel of the reflected sky's colour, written again when the light has changed. */
    inner class ReflectionTexture : GlTexture(context.renderer.textureManager, 0, 1, 1, TextureData(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null), 0) {
        /**
         * The colour last uploaded. The isLoaded check in validate means a texture that was never
         * uploaded is still written, even when the colour equals this start value.
         */
        private var color = -1

        fun validate() {
            // A source's sky gives its sun colour. Without a source, the context's light colour is
            // used.
            val c = source?.sky?.sunColor ?: context.light.color
            if (c == color && isLoaded) return
            color = c
            val pixel = PixelBuffer(4)
            // Bytes in R, G, B, A order, with full alpha. For example, c = 0x336699 gives 0x33,
            // 0x66, 0x99, 0xff; the top byte of c is dropped.
            pixel.put(byteArrayOf((c shr 16).toByte(), (c shr 8).toByte(), c.toByte(), 0xff.toByte()))
            // Moved back to the start after the put, so the upload reads all four bytes.
            pixel.position(0)
            // The old texture is freed before the new pixel is uploaded in its place.
            free()
            glBuffer = pixel
            upload()
        }
    }
}
