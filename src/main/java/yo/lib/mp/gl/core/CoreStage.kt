/*
 * Base GL stage that owns resources shared across the UI: a repository of landscape textures, a UI
 * atlas supplied later through setUiAtlas, and lazily built weather helpers. doDispose releases
 * all of these before the base stage tears down. Key events go first to the onKey listeners and
 * only reach the focus manager if no listener consumed them.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureAtlas
import weather.WeatherUi
import yo.lib.mp.model.ui.WeatherIconPicker

abstract class CoreStage(renderer: Renderer) : GlStage(renderer) {
    val coreTexturesRepo = CoreTexturesRepo(renderer)
    private var _uiAtlas: TextureAtlas? = null
    /**
     * Throws until setUiAtlas has run, and again after doDispose clears it.
     */
    val uiAtlas: TextureAtlas
        get() = _uiAtlas ?: throw IllegalStateException("Required value was null.")

    val weatherIconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }

    val weatherUi: WeatherUi by lazy { WeatherUi() }

    /**
     * Because weatherUi and weatherIconPicker are lazy, touching them here creates them if they
     * were never used, just so they can be detached or disposed.
     */
    override fun doDispose() {
        uiManager.overlay?.close()
        coreTexturesRepo.disposeTasks()
        _uiAtlas?.dispose()
        _uiAtlas = null
        weatherUi.detach()
        weatherIconPicker.dispose()
        // Base teardown runs last, after this stage's own resources are released.
        super.doDispose()
    }

    fun setUiAtlas(value: TextureAtlas) {
        _uiAtlas = value
        // The atlas is also registered with the font manager, so fonts can use it.
        fontManager.registerAtlas(value)
    }

    /**
     try to delegate a key event to UI
     */
    fun onKeyEvent(rsEvent: KeyEvent, time: Long): Boolean {
        onKey.dispatch(rsEvent)
        // A listener that consumes the event stops it here, and the focus manager never sees it.
        if (rsEvent.consumed) {
            return true
        }
        val focus = uiManager.focusManager
        return focus.handleKeyEvent(rsEvent)
    }

    companion object {
        @JvmStatic
        fun getThreadInstance(): CoreStage {
            // The cast fails if the current stage is not a CoreStage.
            return GlStage.getCurrentStage() as CoreStage
        }
    }
}
