/*
 * Wraps CPU-side bitmap pixels as a GL texture that is filled once and then frees its pixel copy.
 * Bitmap data arrives through setBitmapData, either from a BitmapTextureLoadTask made by the
 * loader factory or directly through fromBitmap or replaceBitmapData. That call sets the size, GL
 * format and NIO buffer, registers the texture with its manager and fires loadSignal. upload()
 * then passes the buffer to GlTexture.uploadImage and calls reloadBitmap, which clears the buffer
 * at once and releases the bitmap later on the main dispatcher. The path or the locator, whichever
 * is set, names the source that both the load task and reloadBitmap read from.
 */
package app.texture

import android.graphics.Bitmap
import android.opengl.GLES20
import app.bitmap.BitmapData
import app.bitmap.BitmapData.ColorType
import app.bitmap.BitmapLoader
import core.Dispatcher
import core.ErrorReporter
import core.Logger
import app.dpi.DpiScaleBase
import app.dpi.DpiScale
import app.dpi.PathLocator
import graphics.gl.NioGlBuffer
import rs.lib.mp.pixi.RenderDebug
import rs.lib.mp.pixi.TextureManager

open class BitmapTexture : GlTexture {
    constructor(manager: TextureManager, id: Int) : super(manager, id)

    /**
     * The name joins the path with the renderer's context, and the factory creates a
     * BitmapTextureLoadTask bound to this texture.
     */
    constructor(manager: TextureManager, path: String, id: Int, uploadHeight: Int) : this(manager, id) {
        this.path = path
        name = "" + this.path + ", renderer=" + this.textureManager.renderer.context
        this.uploadHeight = uploadHeight
        this.loaderFactory = BitmapTextureLoadTask.TextureLoadTaskFactory(this)
    }

    /**
     * Unlike the path constructor, this one leaves name unset.
     */
    constructor(manager: TextureManager, locator: DpiScale, id: Int, uploadHeight: Int) : this(manager, id) {
        this.locator = locator
        this.uploadHeight = uploadHeight
        this.loaderFactory = BitmapTextureLoadTask.TextureLoadTaskFactory(this)
    }

    private var bitmapData: BitmapData? = null
    /**
     * Turns true on the first non-null setBitmapData and is never cleared in this class, so
     * upload() can tell "no data yet" apart from "data gone".
     */
    private var ready = false
    private var path: String? = null
    private var locator: DpiScale? = null

    fun getBitmapData(): BitmapData? {
        return this.bitmapData
    }

    fun getPath(): String? {
        return this.path
    }

    fun getLocator(): DpiScale? {
        return this.locator
    }

    /**
     * A null argument only clears the field and returns, leaving size, format, glBuffer and ready
     * as they were; reloadBitmap relies on this to drop the data.
     */
    fun setBitmapData(bitmapData_: BitmapData?) {
        this.bitmapData = bitmapData_
        if (this.bitmapData == null) return
        this.width =this. bitmapData!!.width
        this.height = this.bitmapData!!.height
        // extraHeight equals the bitmap height, so it is never -1 here and GlTexture.uploadImage
        // takes its branch that allocates storage and then sub-uploads.
        this.extraHeight = this.height
        // Only RGBA (4 bytes per pixel) and GRAYSCALE (1 byte, luminance) set a format; any other
        // color type keeps the previous format and bytesPerPixel.
        if (this.bitmapData!!.colorType == ColorType.RGBA) {
            this.format = GLES20.GL_RGBA
            this.bytesPerPixel = 4
        } else if (this.bitmapData!!.colorType == ColorType.GRAYSCALE) {
            this.format = GLES20.GL_LUMINANCE
            this.bytesPerPixel = 1
        }
        val buffer = this.bitmapData!!.buffer()
        this.glBuffer = if (buffer != null) NioGlBuffer(buffer) else null
        this.ready = true
        if (this.extraHeight > this.height) {
            this.height = this.extraHeight
        }
        // A bitmap shorter than the requested uploadHeight is reported, and only its rows are uploaded.
        if (this.extraHeight != -1 && this.extraHeight < this.uploadHeight) {
            // For example, a bitmap 300 rows high with uploadHeight 512 uploads 300 rows into
            // storage that is 300 rows high.
            this.uploadHeight = this.extraHeight
            ErrorReporter.setKey("height", this.height)
            ErrorReporter.setKey("extraHeight", this.extraHeight)
            ErrorReporter.report(IllegalStateException("extraHeight < height"))
        }
        // Registration happens once; GlTexture.uploadImage checks the same flag.
        if (!this.isRegistered) {
            textureManager.addTexture(this)
            this.isRegistered = true;
        }
        // Fired after registration and after every field is set, so listeners see a complete
        // texture.
        loadSignal.dispatch(null)
    }

    /**
     * Drops and releases the CPU-side copy after upload. When there is a path or a locator, the
     * loader is asked to load the source again, unless the texture is disposed.
     */
    fun reloadBitmap() {
        // Cleared synchronously, so upload() sees no buffer from this point on; the bitmap itself
        // is released later on the main dispatcher.
        this.glBuffer = null
        Dispatcher.main().post {
            // No bitmap means it was already released or never set, so there is nothing to do.
            val bmp = getBitmapData() ?: return@post
            setBitmapData(null)
            bmp.release("" + name)
            val locator = getLocator()
            // Checked inside the posted block, so a dispose that happens before the block runs
            // skips the reload.
            if (isDisposed || getPath() == null && locator == null) {
                return@post
            }
            val path = getPath();
            if (path != null) {
                BitmapLoader.loadPath(path);
            } else if (locator != null) {
                if (locator is PathLocator) {
                    BitmapLoader.loadPath(locator.path());
                } else if (locator is DpiScaleBase) {
                    // A DpiScaleBase locator reloads from its secondary path only, while doStart
                    // in the load task passes both the primary and the secondary path.
                    BitmapLoader.loadPath(locator.secondaryPath());
                } else {
                    throw IllegalStateException("Unexpected locator");
                }
            } else {
                throw IllegalStateException("Unexpected input, path=" + getPath() + ", resource=" + locator);
            }
        }
    }

    /**
     * Returns false while no bitmap has arrived, so the caller can try again; after a successful
     * upload the bitmap is dropped at once.
     */
    override fun upload(): Boolean {
        if (this.isLoaded) return true
        if (!this.ready) return false
        if (getBitmapData() != null && this.glBuffer != null) {
            if (RenderDebug.enabled) Logger.debug("buildGlTextureFromRsBitmap(), path=" + this.path + ", texture.filter=" + this.filter + ", name=" + name)
            val result = super.uploadImage(this.glBuffer)
            reloadBitmap()

            return result
        }
        // Reaching here means ready is set but the data or its buffer is gone, for example because
        // buffer() returned null; the keys give the report its context before the exception.
        ErrorReporter.setKey("path", this.path)
        ErrorReporter.setKey("name", name)
        ErrorReporter.setKey("resource", "" + this.locator)
        throw NullPointerException("bitmap is null")
    }

    fun replaceBitmapData(buffer: BitmapData) {
        // Clearing both sources makes reloadBitmap release this data after upload without loading
        // anything again.
        this.path = null
        this.locator = null
        setBitmapData(buffer)
    }

    override val isAsync: Boolean
        get() {
            return true
        }

    override fun dispose() {
        if (this.isDisposed) {
            Logger.warn("texture is already disposed, skipped, path=" + this.path)
            return
        }
        // Releases the CPU copy before the GL side is disposed; a second dispose is only logged.
        reloadBitmap()
        super.dispose()
    }

    companion object {
        /** A texture of an android.graphics bitmap's pixels (ARGB_8888, premultiplied, as RGBA bytes). */
        @JvmStatic
        fun fromBitmap(manager: TextureManager, bitmap: Bitmap): BitmapTexture {
            // Takes 4 bytes per pixel, so 100x50 gives 20000 bytes.
            val buffer = java.nio.ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4)
            bitmap.copyPixelsToBuffer(buffer)
            // copyPixelsToBuffer advances the position, so the buffer is rewound to be read from
            // the start.
            buffer.position(0)
            val texture = BitmapTexture(manager, 0)
            // a texture that nothing can load again is released by its name once uploaded
            texture.name = "bitmap ${bitmap.width}x${bitmap.height}"
            texture.isPma = true
            // setBitmapData also registers the texture and fires loadSignal, so the returned
            // texture is ready for upload().
            texture.setBitmapData(BitmapData(bitmap.width, bitmap.height, ColorType.RGBA, buffer))
            return texture
        }
    }
}
