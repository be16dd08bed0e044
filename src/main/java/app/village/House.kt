package app.village

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The village house: its body coloured at its distance, its windows ("light_mc") lit at night. */
class House(name: String) : LandscapePart(name) {
    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather) update()
    }

    private fun update() {
        if (dob == null) return
        val body = find(container, "body_mc") ?: return
        setDistanceColorTransform(body, parallaxDistance)
        val light = find(container, "light_mc") ?: return
        light.isVisible = context.light.isOn
        setDistanceColorTransform(light, parallaxDistance, "light")
    }
}
