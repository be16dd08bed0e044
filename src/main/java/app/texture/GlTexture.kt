/*
 * Adds the OpenGL ES side to Texture: creating the GL texture object, filling it from a buffer,
 * resizing its storage and counting its memory. uploadImage splits the requested format into an
 * internal format, kept for later use, and a transfer format for glTexImage2D. It then uploads the
 * pixels, releases the source and adds the computed size to the manager's memoryUsage. resize
 * reuses the internal format that uploadImage saved, and computeMemorySize uses it to scale
 * bytesPerPixel.
 */
package app.texture

import android.opengl.GLES20
import graphics.gl.GlApi
import graphics.gl.GlBuffer
import graphics.gl.TextureData
import core.DevFlags
import core.Logger
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager

open class GlTexture : Texture {
    constructor(textureManager: TextureManager, id: Int) : super(textureManager, id) {}
    constructor(manager: TextureManager, id: Int, width: Int, height: Int, format: Int, dataType: Int) : super(manager, id, width, height, format, dataType) {}
    constructor(manager: TextureManager, id: Int, width: Int, height: Int, mpData: TextureData, flags: Int) : super(manager, id, width, height, mpData, flags) {}

    /**
     * Holds the requested GL format from before uploadImage maps format to the transfer format; it
     * stays 0 until the first upload.
     */
    private var internalFormat = 0

    public override fun resize(newWidth: Int, newHeight: Int) {
        if (this.isLoaded) {
            // A loaded texture whose size is unchanged, or whose target is not 2D, is left alone.
            if (this.width != newWidth || this.height != newHeight) {
                if (this.target == GlApi.texture2d()) {
                    // The memory is taken out of the manager's total and added back after
                    // reallocation, so the total tracks the new size.
                    textureManager.memoryUsage -= this.memorySize
                    this.memorySize = 0
                    this.width = newWidth
                    this.height = newHeight
                    // Each side is clamped on its own: with a maximum of 4096, 5000x300 becomes
                    // 4096x300.
                    if (Math.max(newWidth, newHeight) > this.textureManager.renderer.maxTextureSize) {
                        Logger.warn("Texture.resize() texture " + name + " size greater than maximum size (" + newWidth + "x" + newHeight + ")")
                        this.width = Math.min(this.width, this.textureManager.renderer.maxTextureSize)
                        this.height = Math.min(this.height, this.textureManager.renderer.maxTextureSize)
                    }
                    GlApi.bindTexture(this.target, this.textureId)
                    // Storage is reallocated with no data, so the earlier pixel contents are not
                    // kept.
                    GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.width, this.height, 0, format, dataType, null)
                    if (DevFlags.glChecks) GlApi.checkError("Texture.resize()")
                    this.memorySize = computeMemorySize()
                    textureManager.memoryUsage += this.memorySize
                }
            }
        } else {
            // A texture not yet on the GPU simply takes the new size for the coming upload.
            this.width = newWidth
            this.height = newHeight
            upload()
        }
    }

    open fun computeMemorySize(): Int {
        var bytesPerPixel = this.bytesPerPixel
        // Float formats scale the stored bytesPerPixel by 2 or 4, and RGB565 forces it to 2.
        if (this.internalFormat == GlApi.r16fFormat() || this.internalFormat == GlApi.rg32fFormat() || this.internalFormat == GlApi.rgb16fFormat() || this.internalFormat == GlApi.rgba16fFormat()) {
            bytesPerPixel *= 2
        } else if (this.internalFormat == GlApi.rg16fFormat() || this.internalFormat == GlApi.rg32fAltFormat() || this.internalFormat == GlApi.rgb32fFormat() || this.internalFormat == GlApi.rgba32fFormat()) {
            bytesPerPixel *= 4
        } else if (this.internalFormat == GlApi.rgb565Format()) {
            bytesPerPixel = 2
        }
        var result = width * height * bytesPerPixel
        // a mipmapped texture also holds every smaller level
        if ((this.filter and Texture.MIPMAP) != 0) {
            var w = width
            var h = height
            // Each level halves both sides with integer division down to 1x1. For example, 4x4 at
            // 4 bytes gives 64 + 16 + 4 = 84. A level where one side has reached 0 adds nothing,
            // so 4x2 gives 32 + 8 = 40.
            while (w > 1 || h > 1) {
                w /= 2
                h /= 2
                result += w * h * bytesPerPixel
            }
        }
        return result
    }

    protected fun uploadImage(glBuffer_: GlBuffer?): Boolean {
        if (this.isLoaded) {
            return true
        }
        // Storage keeps the requested format, while the transfer format passed to GL is mapped
        // from it; for example, rgba16f is stored as such but passed as rgba.
        this.internalFormat = this.format
        val frmt = this.format
        if (frmt == GlApi.rg16Format()) {
            this.format = GlApi.rg8Format()
        } else if (frmt == GlApi.r8Format()) {
            this.format = GlApi.redFormat()
        } else if (frmt == GlApi.r16fFormat()) {
            this.format = GlApi.redFormat()
        } else if (frmt == GlApi.rg16fFormat()) {
            this.format = GlApi.redFormat()
        } else if (frmt == GlApi.rg32fFormat()) {
            this.format = GlApi.rg8Format()
        } else if (frmt == GlApi.rg32fAltFormat()) {
            this.format = GlApi.rg8Format()
        } else if (frmt == GlApi.rgb16fFormat()) {
            this.format = GlApi.rgbFormat()
        } else if (frmt == GlApi.rgb32fFormat()) {
            this.format = GlApi.rgbFormat()
        } else if (frmt == GlApi.rgba16fFormat()) {
            this.format = GlApi.rgbaFormat()
        } else if (frmt == GlApi.rgba32fFormat()) {
            this.format = GlApi.rgbaFormat()
        }
        val textureIds: IntArray = intArrayOf(0, )
        GlApi.genTextures(1, textureIds)
        this.textureId = textureIds[0]
        GlApi.bindTexture(this.target, this.textureId)
        // An alignment of 1 lets rows of any byte length, such as odd-width luminance rows of 1
        // byte per pixel, be read tightly packed.
        GlApi.pixelStorei(GlApi.unpackAlignment(), 1)
        // With extraHeight at -1, the buffer fills the whole texture. Otherwise the full size is
        // allocated empty and only the first uploadHeight rows are written, or none when
        // uploadHeight is -1.
        if (this.extraHeight == -1) {
            GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.width, this.height, 0, this.format, this.dataType, if (glBuffer_ != null) glBuffer_.buffer else null)
        } else {
            GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.width, this.height, 0, this.format, this.dataType, null)
            if (this.uploadHeight != -1) GLES20.glTexSubImage2D(this.target, 0, 0, 0, this.width, this.uploadHeight, this.format, this.dataType, if (glBuffer_ != null) glBuffer_.buffer else null)
        }
        releaseSource()
        if (DevFlags.glChecks) GlApi.checkError("Texture.createGLTexture() \"" + name + "\" " + width + "x" + height)
        if (!this.isRegistered) {
            textureManager.addTexture(this)
            this.isRegistered = true
        }
        // memorySize is added to rather than replaced, and the whole of memorySize is then added
        // to the manager's total.
        this.memorySize += computeMemorySize()
        textureManager.memoryUsage += this.memorySize
        return true
    }

    public override fun check() {
        // Only logs; no state changes.
        if (!GlApi.isTexture(this.textureId)) Logger.warn("Texture.check() glIsTexture() failed (" + name + ")")
    }

    /**
     * Uploads whatever glBuffer holds; a null buffer gives allocated storage with no data.
     */
    override fun upload(): Boolean {
        return uploadImage(this.glBuffer)
    }

}
