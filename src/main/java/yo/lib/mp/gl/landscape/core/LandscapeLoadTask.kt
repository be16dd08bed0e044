package yo.lib.mp.gl.landscape.core

import nd.SoundHost
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteBundleLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeConstantKt
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads a native landscape: its definition from [NativeLandscapeIds] (the default landscape for an
 * unknown id), its art from the assets (landscape/<short id>/<short id>.png and .json), then makes
 * it, builds it on the context, runs its preload (what it loads besides its art; a failed preload
 * leaves it without that) and attaches it.
 */
class LandscapeLoadTask(private val renderer: Renderer, private val context: SoundHost, id: String) : CompositeTask() {
    val info: LandscapeInfo = NativeLandscapeIds.findDefinition(id)
        ?: NativeLandscapeIds.findDefinition(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT)!!
    var landscape: Landscape? = null
        private set
    private lateinit var artTask: SpriteBundleLoadTask

    init {
        context.info = info
    }

    override fun doInit() {
        val shortId = NativeLandscapeIds.findShortId(info.id)
        artTask = SpriteBundleLoadTask(renderer, "landscape/$shortId/$shortId", 0)
        add(artTask, false, SUCCESSIVE)
        add(BuildTask(), true, SUCCESSIVE)
    }

    private inner class BuildTask : CompositeTask() {
        private lateinit var built: Landscape

        override fun doInit() {
            context.renderer = renderer
            built = info.create()
            built.load(renderer, info, context, checkNotNull(artTask.spriteTree))
            built.preload(this)
        }

        override fun doFinish(e: TaskEvent) {
            if (isCancelled) return
            built.attach()
            landscape = built
        }
    }
}
