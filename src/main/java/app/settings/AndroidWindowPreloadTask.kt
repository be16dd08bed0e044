package app.settings

import app.photo.landscape.WeatherStyle
import preload.PreloadTask
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.YoModel

/**
 * The preload of an app window on its stage: the UI atlas (put on the stage once loaded), the
 * textures that every landscape shares, and the landscape of the window's location. Runs on the
 * window thread. While the window is paused during the preload, the renderer draws no frames.
 */
class AndroidWindowPreloadTask(private val window: BaseWindow, private val stage: CoreStage) : PreloadTask() {
    private val uiAtlasTask = AtlasLoadTask(stage.renderer, "ui/ui", 4)
    private val landscapeTask: LandscapeLoadTask
    private val contentTask = stage.coreTexturesRepo.texturesTask

    init {
        setName("AndroidWindowPreloadTask")
        // The landscape id is resolved once, here, so a location selected after the task is built
        // does not change what it loads.
        val location = window.model().location()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(location.getResolvedId())
        landscapeTask = LandscapeLoadTask(stage.renderer, window.model().landscapeContext, landscapeId)
        // Without the UI atlas or the shared textures the landscape still shows; the window tells
        // of a missing atlas.
        add(uiAtlasTask, true)
        add(contentTask, true)
        add(landscapeTask)
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        // If the atlas failed, the stage's UI atlas is left unset.
        uiAtlasTask.atlas?.let { stage.setUiAtlas(it) }
        // the HUD's controls take the window's style from here on
        stage.uiManager.applyTheme(WeatherStyle(stage.uiManager))
        window.assets = stage.coreTexturesRepo.uiTexturesTask.spriteTree
        // super.doFinish runs last, so finish listeners find the atlas, the theme and the assets
        // in place.
        super.doFinish(e)
    }

    fun uiAtlasLoader(): AtlasLoadTask = uiAtlasTask

    /** The loaded landscape; throws before the landscape task has built it. */
    fun landscape(): Landscape = checkNotNull(landscapeTask.landscape) { "landscape not loaded" }

    override fun getContentTask(): Task = contentTask

    override fun getLandscapeTask(): LandscapeLoadTask = landscapeTask

    override fun onResume() {
        // Once the preload has finished, the renderer is left to the window's own resume and
        // pause.
        if (isFinished) return
        stage.renderer.setActive(true)
    }

    override fun onPause() {
        if (isFinished) return
        stage.renderer.setActive(false)
    }
}
