package app.village

import horses.Horse
import horses.HorseArea
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The village's horses, in the "horses" object: one area the width of the object, skinned from
 * the landscape's tree, and a grazing and a walking horse put out on attach.
 */
class HorseHostPart(name: String) : LandscapePart(name) {
    val areas = ArrayList<HorseArea>()
    private val horses = ArrayList<Horse>()

    fun createHorse(kind: Int, area: HorseArea): Horse = Horse(area.createView(kind), area)

    fun add(horse: Horse) {
        horses.add(horse)
        container.addChild(horse.view)
        horse.setPlay(isPlay)
    }

    fun removeAll() {
        for (horse in horses) horse.dispose()
        horses.clear()
    }

    override fun doAttach() {
        val dob = dob ?: return
        val width = landscape.definition.width * vectorScale
        areas.add(HorseArea(landscape.spriteTree, -dob.x, width - dob.x))
        var horse = createHorse(0, areas[0])
        add(horse)
        horse.view.animator().select("graze_left")
        horse.view.worldX = width * 0.3f
        horse = createHorse(1, areas[0])
        add(horse)
        horse.view.animator().select("start_walk_left")
        horse.view.worldX = width * 0.6f
        update()
    }

    override fun doDetach() {
        removeAll()
        areas.clear()
    }

    override fun doPlay(play: Boolean) {
        for (horse in horses) horse.setPlay(play)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.weather) update()
    }

    private fun update() {
        setDistanceColorTransform(dob ?: return, distance)
    }
}
