package yo.lib.mp.gl.core

import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.CompositeTask

/**
 * Loads the UI atlas (ui/ui) for the renderer. It finishes even when the atlas fails to load:
 * then [uiAtlas] is null and [loadTask] has the error.
 */
class UiAtlasLoadTask(renderer: Renderer) : CompositeTask() {
    val loadTask = AtlasLoadTask(renderer, "ui/ui", 4)

    /**
     * Null until the atlas has loaded, and when its load fails.
     */
    val uiAtlas: TextureAtlas?
        get() = loadTask.atlas

    init {
        setName("UiAtlasLoadTask")
        add(loadTask, true)
    }
}
