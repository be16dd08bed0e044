package app.village

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The lone tree ("tree_mc" in its container): it sways in the wind while the landscape plays,
 * the more the stronger the wind, and stands still in calm air; snowy in winter.
 */
class SingleTreeContainerPart(name: String) : LandscapePart(name) {
    private val timer = DelayTimer(40)
    private var time = 0f

    init {
        timer.onTick.add { sway(0.04f) }
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        timer.stop()
    }

    override fun doDispose() {
        timer.dispose()
    }

    override fun doPlay(play: Boolean) {
        timer.setRunning(play)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather) update()
        if (delta.wind) sway(0f)
    }

    private fun update() {
        if (dob == null) return
        val tree = find(container, "tree_mc") ?: return
        setDistanceColorTransform(tree, parallaxDistance)
        find(container, "snow_mc")?.isVisible = context.isWinter
    }

    /** Leans the tree to and fro by the wind's speed: not at all in calm air, up to 0.1 radians in a gale. */
    private fun sway(seconds: Float) {
        if (dob == null) return
        val tree = find(container, "tree_mc") ?: return
        time += seconds
        val wind = context.windSpeed.takeIf { !it.isNaN() } ?: 0f
        val amplitude = minOf(wind, 20f) * 0.005f
        tree.rotation = (amplitude * Math.sin(time * 2.0)).toFloat() + amplitude * 0.5f
    }
}
