package rs.lib.mp.pixi

import android.opengl.GLES20
import graphics.gl.GlApi
import graphics.gl.GlBuffer
import graphics.gl.TextureData
import rs.lib.mp.event.Signal

/**
 * An image in GL memory, registered with its [TextureManager]. [upload] puts the pixels into a GL
 * texture on the renderer's thread; a texture without a GL texture id is not loaded. The [filter]
 * flags ask for linear filtering ([FILTER_LINEAR]), repeating ([WRAP_REPEAT]) and mipmaps
 * ([MIPMAP]).
 */
open class Texture(val manager: TextureManager, val id: Int) {
    constructor(manager: TextureManager, id: Int, width: Int, height: Int, format: Int, dataType: Int) : this(manager, id) {
        this.width = width
        this.height = height
        this.format = format
        this.dataType = dataType
    }

    constructor(manager: TextureManager, id: Int, width: Int, height: Int, data: TextureData, flags: Int) :
        this(manager, id, width, height, data.format, data.dataType) {
        glBuffer = data.buffer
        filter = flags
    }

    val textureManager: TextureManager get() = manager

    var name: String? = null
    var width = 0
    var height = 0
    var format = GLES20.GL_RGBA
    var dataType = GLES20.GL_UNSIGNED_BYTE
    var bytesPerPixel = 4
    /** -1, or the height of the GL storage when only the first [uploadHeight] rows are filled. */
    var extraHeight = -1
    var uploadHeight = -1
    var glBuffer: GlBuffer? = null
    var filter = 0
    var target = GLES20.GL_TEXTURE_2D
    var textureId = 0
    var memorySize = 0
    /** Display scale: a bitmap of this texture is shown at this scale. */
    var scale = 1f
    /** Whether the pixels are premultiplied by alpha. */
    var isPma = false
    var isRegistered = false
    var isDisposed = false
        private set
    /** Makes the task that loads this texture's pixels. */
    var loaderFactory: LoadTask.LoadTaskFactory? = null
    /** Dispatched when the pixels have been loaded. */
    val loadSignal = Signal<Any?>()

    /** GL filtering for bitmaps of this texture: [FILTER_LINEAR] or 0 for nearest. */
    val filtering: Int get() = filter and FILTER_LINEAR

    /**
     * GL never hands out 0 as a texture name, so 0 stands for no GL texture.
     */
    val isLoaded: Boolean get() = textureId != 0

    /** Whether the pixels arrive later, through a load task. */
    open val isAsync: Boolean get() = false

    /** Puts the pixels into a GL texture; false when they are not there yet. */
    open fun upload(): Boolean = isLoaded

    open fun resize(newWidth: Int, newHeight: Int) {
        width = newWidth
        height = newHeight
    }

    /** Checks the GL texture and logs what is wrong. */
    open fun check() {
    }

    /** Drops the pixels held outside GL memory. */
    fun releaseSource() {
        glBuffer = null
    }

    /** Binds the GL texture to a texture unit, with this texture's filtering and wrapping. */
    fun bind(unit: Int) {
        // Leaves this unit active and the texture bound, since the parameters below apply to the
        // bound texture.
        GlApi.activeTexture(GLES20.GL_TEXTURE0 + unit)
        GlApi.bindTexture(target, textureId)
        // With MIPMAP, minifying samples mip levels: trilinear when linear, otherwise the nearest
        // level and texel. Magnifying never uses mipmaps.
        val mipmap = (filter and MIPMAP) != 0
        val linear = (filter and FILTER_LINEAR) != 0
        val min = if (mipmap) (if (linear) GLES20.GL_LINEAR_MIPMAP_LINEAR else GLES20.GL_NEAREST_MIPMAP_NEAREST)
        else (if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST)
        GlApi.texParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, min)
        GlApi.texParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST)
        // One wrap mode covers both axes. Clamping is also what GLES 2 needs for sizes that are
        // not powers of two.
        val wrap = if ((filter and WRAP_REPEAT) != 0) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        GlApi.texParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GlApi.texParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap)
    }

    /** Tells that the pixels were drawn anew on the GPU: the smaller mipmap levels are made again. */
    fun markContentChanged() {
        if (filter and MIPMAP == 0 || textureId == 0) return
        GlApi.bindTexture(target, textureId)
        GlApi.generateMipmap(target)
    }

    fun flush() = markContentChanged()

    /** Frees the GL texture, on the renderer's thread; the texture may be uploaded again. */
    fun free() {
        val id = textureId
        if (id == 0) return
        // Cleared at once, so isLoaded is false and a second free does nothing. The GL delete runs
        // later, on the renderer's thread.
        textureId = 0
        manager.memoryUsage -= memorySize
        memorySize = 0
        // The lambda uses the copied id, because textureId is already 0.
        manager.renderer.getTextureResources().add { GlApi.deleteTextures(1, intArrayOf(id)) }
    }

    open fun dispose() {
        // A second dispose does nothing.
        if (isDisposed) return
        isDisposed = true
        free()
        manager.removeTexture(this)
        isRegistered = false
        loadSignal.removeAll()
    }

    override fun toString(): String = "Texture($name, ${width}x$height)"

    companion object {
        /**
         * Bit flags that combine, e.g. FILTER_LINEAR or MIPMAP is 10, for linear mipmaps.
         */
        const val FILTER_LINEAR = 2
        const val WRAP_REPEAT = 4
        const val MIPMAP = 8
    }
}
