/*
 * Builds a house part that attaches a HouseSmokePart at construction. Its rooms are three classic
 * attic rooms, an empty living room, a classic room with windows w5 and w6 (w6 wrapped in a
 * ClassicWindowBox), two more classic living rooms, and a room with windows w9 to w11 and the
 * entrance door. That last room draws its wake and sleep times from the companion ranges.
 */
package app.town

import rs.lib.mp.pixi.TouchPoint
import geom.Point2F
import random.RandomUtils
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.SimpleWindow

class SmokeHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {
    var door: Door? = null

    init {
        HouseSmokePart.add(this, 71f, 14f, 225f)
    }

    override fun doAddRooms() {
        val rf = house.roomFactory
        rf.atticClassic("w1")
        rf.atticClassic("w2")
        rf.atticClassic("w3")
        rf.livingEmpty("w4")
        val room = rf.livingClassic()
        rf.addSimpleWindow(room, "w5")
        val w6 = rf.addSimpleWindow(room, "w6")
        @Suppress("UNUSED_VARIABLE")
        val box6 = ClassicWindowBox(w6)
        rf.livingClassic("w7")
        rf.livingClassic("w8")
        val room9 = Room(house, 2)
        room9.wakeTime = RandomUtils.randomFloat(wakeTimeRange)
        room9.sleepTime = RandomUtils.randomFloat(sleepTimeRange)
        room9.addChild(SimpleWindow(room9, "w9"))
        room9.addChild(SimpleWindow(room9, "w10"))
        room9.addChild(SimpleWindow(room9, "w11"))

        val door = Door(room9)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        val doorX = 813f
        val doorY = 1147f
        // Unlike the other parts, the x of 813 is written directly rather than as a doubled value.
        door.setEnterScreenPoint(TouchPoint(vectorScale * doorX, vectorScale * doorY))
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        room9.addChild(door)
        this.door = door
    }

    companion object {
        /**
         * Wake time is drawn between 10.5 and 11; the sleep range is passed to
         * RandomUtils.randomFloat as given, with 23 and 1.
         */
        private val wakeTimeRange = Point2F(10.5f, 11f)
        private val sleepTimeRange = Point2F(23f, 1f)
    }
}
