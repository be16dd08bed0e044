package preload

import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask

/**
 * What a window loads before it shows: the content that every landscape shares and the
 * landscape of its location. The window tells it when its host is resumed and paused.
 */
abstract class PreloadTask : CompositeTask() {
    /** The textures that every landscape shares. */
    abstract fun getContentTask(): Task

    /**
     * The landscape of the window's location.
     */
    abstract fun getLandscapeTask(): LandscapeLoadTask

    /**
     * Does nothing by default; subclasses may pause and resume loading with the host.
     */
    open fun onResume() {}

    open fun onPause() {}
}
