/*
 * Makes GlTexture objects of a given size, either empty storage to render into or filled from a
 * PixelBuffer, and calls upload on them right away. The channel count and type pick the GL
 * internal format and data type. The caller's flags are mapped to Texture filter bits before
 * upload.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import app.texture.GlTexture
import graphics.gl.PixelBuffer
import graphics.gl.TextureData

/**
 * Makes GL textures of a size, empty (to draw into) or from pixels. Channels are 1, 2 or 4; the
 * data type 0 is bytes, 2 half floats. Flags: 2 linear filtering, 8 mipmaps, 32 repeating.
 */
object TextureFactory {
    @JvmStatic
    fun createTexture(manager: TextureManager, width: Int, height: Int, channels: Int, flags: Int, type: Int): Texture {
        val texture = GlTexture(manager, 0, width, height, format(channels, type), dataType(type))
        texture.filter = filter(flags)
        texture.upload()
        return texture
    }

    @JvmStatic
    fun createTexture(manager: TextureManager, width: Int, height: Int, channels: Int, data: PixelBuffer, flags: Int): Texture {
        // This overload always passes type 0, so its pixels are unsigned bytes: 1 channel gives
        // R8, 2 give RG8 and 4 give RGBA.
        val texture = GlTexture(manager, 0, width, height, TextureData(format(channels, 0), GLES20.GL_UNSIGNED_BYTE, data), 0)
        texture.filter = filter(flags)
        texture.upload()
        return texture
    }

    @JvmStatic
    fun createTextureFromData(manager: TextureManager, width: Int, height: Int, channels: Int, data: PixelBuffer, flags: Int): Texture =
        createTexture(manager, width, height, channels, data, flags)

    /**
     * Any channel count other than 1 or 2, including 3, falls through to the four-channel formats.
     * For example, channels 2 with type 2 gives RG16F, and with type 0 gives RG8.
     */
    private fun format(channels: Int, type: Int): Int = when (channels) {
        1 -> if (type == 2) GLES30.GL_R16F else GLES30.GL_R8
        2 -> if (type == 2) GLES30.GL_RG16F else GLES30.GL_RG8
        else -> if (type == 2) GLES30.GL_RGBA16F else GLES20.GL_RGBA
    }

    private fun dataType(type: Int): Int = if (type == 2) GLES30.GL_HALF_FLOAT else GLES20.GL_UNSIGNED_BYTE

    /**
     * Linear (2) and mipmap (8) pass through unchanged, the caller's bit 32 becomes WRAP_REPEAT
     * (4), and other bits are dropped. For example, flags 42 (32+8+2) give 14.
     */
    private fun filter(flags: Int): Int =
        (flags and (Texture.FILTER_LINEAR or Texture.MIPMAP)) or (if (flags and 32 != 0) Texture.WRAP_REPEAT else 0)
}
