/*
 * Loads a bitmap for a BitmapTexture in the background and fills the texture with it. doStart
 * creates the texture if none was given. It then either finishes at once when the texture already
 * holds bitmap data, or starts a BitmapLoadTask chosen from the texture's path or locator. The
 * loader's finish signal reaches the listener built in each constructor, which turns the outcome
 * into errorFinish, cancel or done, stores the data with setBitmapData and schedules the GL upload
 * on the renderer. doCancel detaches the listener and cancels the loader, and bitmapLoader holds
 * the loader only while it runs.
 */
package app.texture

import app.bitmap.BitmapLoadTask
import core.Logger
import app.dpi.DpiScaleBase
import app.dpi.DpiScale
import app.dpi.PathLocator
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.LoadTask
import rs.lib.mp.pixi.RenderDebug
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent

class BitmapTextureLoadTask : TextureLoadTask {
    constructor(renderer: Renderer, locator: DpiScale, texture: Texture?) : super() {
        // All three constructors install this same listener, so a change to one must be copied to
        // the others. Whenever the loader's data is not handed to the texture, it is released, and
        // setBitmapData runs before the upload is scheduled so that upload() finds ready set.
        this.bitmapLoadListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // Cleared first, so doCancel no longer tries to cancel a loader that has finished.
                bitmapLoader = null
                // A cancelled task only logs here and still goes on to process the result.
                if (isCancelled) Logger.warn("onBitmapLoadFinish, this task cancelled")
                val task = ((event as TaskEvent).task as BitmapLoadTask)
                task.onFinishSignal.remove(this)
                val texture = requireTexture()
                val renderer = texture.textureManager.renderer
                if (renderer.isNull) {
                    errorFinish(RsError("error", "renderer is null"))
                    return
                }
                // A cancelled loader is passed on as cancellation of this task rather than as an
                // error.
                if (task.isCancelled) {
                    cancel()
                    return
                }
                val error = task.error
                if (error != null) {
                    errorFinish(error)
                    task.release()
                    return
                }
                val bitmapData = task.bitmapData()
                if (bitmapData == null) {
                    val errorMessage = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + getTexture().name + ", error=" + task.error + ", cancelled=" + task.isCancelled + ", finished=" + task.isFinished
                    Logger.warn(errorMessage)
                    errorFinish(RsError("error", errorMessage))
                    task.release()
                    return
                }
                // The texture was disposed or already filled by another load, so this result is
                // released and the task still finishes normally.
                if (texture.isDisposed || getTexture().getBitmapData() != null) {
                    Logger.debug("rare case to release bitmap, bitmapTexture.name=" + getTexture().name)
                    task.release()
                    done()
                    return
                }
                // setBitmapData registers the texture and fires loadSignal. The upload runs later
                // on the renderer and is skipped if the texture has been disposed by then.
                getTexture().setBitmapData(bitmapData)
                renderer.runLater {
                    if (texture.isDisposed) return@runLater
                    texture.upload()
                }
                done()
            }
        }
        this.locator = locator
        // An empty path makes createTexture pick the locator constructor.
        this.path = ""
        setName("resource:" + locator)
        this.renderer = renderer
        // Construction is only allowed on the thread that threadController reports as current; any
        // other thread throws.
        if (!threadController.isCurrent) throw RuntimeException("main thread, resource=" + locator)
        this.texture = texture
    }

    constructor(renderer: Renderer, path: String, texture: Texture?) : super() {
        // Same listener as in the locator constructor; the this@ qualifiers resolve to the same
        // members the unqualified calls use there.
        this.bitmapLoadListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                bitmapLoader = null
                if (isCancelled) Logger.warn("onBitmapLoadFinish, this task cancelled")
                val task = ((event as TaskEvent).task as BitmapLoadTask)
                task.onFinishSignal.remove(this)
                val texture = requireTexture()
                val renderer = texture.textureManager.renderer
                if (renderer.isNull) {
                    this@BitmapTextureLoadTask.errorFinish(RsError("error", "renderer is null"))
                    return
                }
                if (task.isCancelled) {
                    this@BitmapTextureLoadTask.cancel()
                    return
                }
                val error = task.error
                if (error != null) {
                    this@BitmapTextureLoadTask.errorFinish(error)
                    task.release()
                    return
                }
                val bitmapData = task.bitmapData()
                if (bitmapData == null) {
                    val errorMessage = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + this@BitmapTextureLoadTask.getTexture().name + ", error=" + task.error + ", cancelled=" + task.isCancelled + ", finished=" + task.isFinished
                    Logger.warn(errorMessage)
                    this@BitmapTextureLoadTask.errorFinish(RsError("error", errorMessage))
                    task.release()
                    return
                }
                if (texture.isDisposed || this@BitmapTextureLoadTask.getTexture().getBitmapData() != null) {
                    Logger.debug("rare case to release bitmap, bitmapTexture.name=" + this@BitmapTextureLoadTask.getTexture().name)
                    task.release()
                    done()
                    return
                }
                this@BitmapTextureLoadTask.getTexture().setBitmapData(bitmapData)
                renderer.runLater {
                    if (texture.isDisposed) return@runLater
                    texture.upload()
                }
                this@BitmapTextureLoadTask.done()
            }
        }
        // The locator field cannot be null. Because the path is set, createTexture picks the path
        // constructor and does not use this locator.
        this.locator = PathLocator("")
        this.path = path
        setName(path)
        this.renderer = renderer
        if (!threadController.isCurrent) throw RuntimeException("main thread, path=" + path)
        this.texture = texture
    }

    /**
     * Used by BitmapTexture's loader factory. The texture already exists, so no thread check is
     * made here and the renderer comes from its manager; doStart still checks the thread.
     */
    constructor(texture: BitmapTexture) : super() {
        this.bitmapLoadListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                bitmapLoader = null
                if (isCancelled) Logger.warn("onBitmapLoadFinish, this task cancelled")
                val task = ((event as TaskEvent).task as BitmapLoadTask)
                task.onFinishSignal.remove(this)
                val texture = requireTexture()
                val renderer = texture.textureManager.renderer
                if (renderer.isNull) {
                    this@BitmapTextureLoadTask.errorFinish(RsError("error", "renderer is null"))
                    return
                }
                if (task.isCancelled) {
                    this@BitmapTextureLoadTask.cancel()
                    return
                }
                val error = task.error
                if (error != null) {
                    this@BitmapTextureLoadTask.errorFinish(error)
                    task.release()
                    return
                }
                val bitmapData = task.bitmapData()
                if (bitmapData == null) {
                    val errorMessage = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + this@BitmapTextureLoadTask.getTexture().name + ", error=" + task.error + ", cancelled=" + task.isCancelled + ", finished=" + task.isFinished
                    Logger.warn(errorMessage)
                    this@BitmapTextureLoadTask.errorFinish(RsError("error", errorMessage))
                    task.release()
                    return
                }
                if (texture.isDisposed || this@BitmapTextureLoadTask.getTexture().getBitmapData() != null) {
                    Logger.debug("rare case to release bitmap, bitmapTexture.name=" + this@BitmapTextureLoadTask.getTexture().name)
                    task.release()
                    done()
                    return
                }
                this@BitmapTextureLoadTask.getTexture().setBitmapData(bitmapData)
                renderer.runLater {
                    if (texture.isDisposed) return@runLater
                    texture.upload()
                }
                this@BitmapTextureLoadTask.done()
            }
        }
        // The name is the path when there is one, and otherwise the locator.
        setName(texture.getPath() ?: "resource:" + texture.getLocator())
        this.texture = texture
        // A missing path or locator gets the same defaults the other constructors use, because
        // both fields are non-null; doStart reads the texture's own values anyway.
        this.path = texture.getPath() ?: ""
        this.locator = texture.getLocator() ?: PathLocator("")
        this.renderer = texture.textureManager.renderer
    }

    private val bitmapLoadListener: EventListener<Event>
    private var bitmapLoader: BitmapLoadTask? = null
    private var path: String
    private var locator: DpiScale
    private val renderer: Renderer

    /**
     * Fails with a cast exception when texture is null or of another Texture type, so call it only
     * after the texture is set.
     */
    fun getTexture(): BitmapTexture {
        return this.texture as BitmapTexture
    }

    protected override fun doFinish(e: TaskEvent) {
    }

    protected override fun doStart() {
        // A task created without a texture builds one from its own path or locator, id and
        // uploadHeight.
        if (this.texture == null) createTexture()
        if (!threadController.isCurrent) throw RuntimeException("main thread, expecting GL thread")
        if (RenderDebug.enabled) Logger.debug("BitmapTextureLoadTask.doStart(), path=" + getTexture().getPath() + ", resource=" + getTexture().getLocator())
        // A texture that already holds data, for example from fromBitmap or an earlier load, needs
        // no loading.
        if (getTexture().getBitmapData() != null) {
            done()
            return
        }
        val path = getTexture().getPath()
        val locator = getTexture().getLocator()
        val loader: BitmapLoadTask;
        // The path takes precedence over the locator. A PathLocator loads from one path, a
        // DpiScaleBase gets both its primary and its secondary path, and any other DpiScale
        // throws.
        if (path != null) {
            loader = BitmapLoadTask(path, this.renderer.context)
        } else if (locator != null) {
            if (locator is PathLocator) {
                loader = BitmapLoadTask(locator.path(), this.renderer.context)
            } else if (locator is DpiScaleBase) {
                loader = BitmapLoadTask(locator.primaryPath(), locator.secondaryPath(), this.renderer.context)
            } else {
                throw IllegalStateException("Unexpected locator")
            }
        } else {
            throw IllegalStateException("Unexpected input, path=" + path + ", resource=" + locator)
        }
        bitmapLoader = loader
        // Attached before start(), so the finish signal is observed even if it fires during
        // start().
        loader.onFinishSignal.add(this.bitmapLoadListener)
        loader.start()
    }

    /**
     * The listener is removed before cancel(), so a finish signal caused by the loader's
     * cancellation no longer reaches it; the listener would otherwise call cancel() on this task.
     */
    protected override fun doCancel() {
        val loader = this.bitmapLoader
        if (loader != null) {
            loader.onFinishSignal.remove(this.bitmapLoadListener)
            loader.cancel()
            this.bitmapLoader = null
        }
    }

    /**
     * An empty path selects the locator constructor; id and uploadHeight come from the
     * TextureLoadTask base.
     */
    private fun createTexture() {
        this.texture =
                if (this.path == "") BitmapTexture(this.renderer.textureManager, this.locator, this.id, this.uploadHeight)
                else BitmapTexture(this.renderer.textureManager, this.path, this.id, this.uploadHeight)
    }

    /**
     * Each createTask call returns a new task bound to the same texture.
     */
    class TextureLoadTaskFactory(private val texture: BitmapTexture) : LoadTask.LoadTaskFactory() {
        override fun createTask(): LoadTask {
            return BitmapTextureLoadTask(this.texture)
        }
    }
}
