package yo.lib.mp.gl.landscape.core

import nd.SoundHost
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteBundleLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads a native landscape: its definition from [NativeLandscapeIds] (the default landscape for an
 * unknown id), its art from the assets (landscape/<short id>/<short id>.png and .json), then makes
 * it and builds it on the context.
 */
class LandscapeLoadTask(private val renderer: Renderer, private val context: SoundHost, id: String) : CompositeTask() {
    val info: LandscapeInfo = NativeLandscapeIds.findDefinition(id)
        ?: NativeLandscapeIds.findDefinition(yo.lib.mp.model.landscape.LandscapeConstantKt.ID_LANDSCAPE_DEFAULT)!!
    var landscape: Landscape? = null
        private set
    private lateinit var artTask: SpriteBundleLoadTask

    override fun doInit() {
        val shortId = NativeLandscapeIds.findShortId(info.id)
        artTask = SpriteBundleLoadTask(renderer, "landscape/$shortId/$shortId", 0)
        add(artTask)
    }

    override fun doFinish(e: TaskEvent) {
        if (!isSuccess) return
        val landscape = info.create()
        landscape.load(renderer, info, context, checkNotNull(artTask.spriteTree))
        this.landscape = landscape
    }
}
