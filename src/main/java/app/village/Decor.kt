package app.village

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The season's decoration of the village ("decor_mc"): of its children, named after the
 * seasons, the current season's shows.
 */
class Decor : LandscapePart("decor_mc") {
    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) update()
    }

    private fun update() {
        val dob = dob ?: return
        for (child in container.children) {
            child.isVisible = child.name == context.seasonId
            setDistanceColorTransform(child, 700f)
        }
        dob.isVisible = true
    }
}
