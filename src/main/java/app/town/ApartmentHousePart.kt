/*
 * Builds one apartment house part. It holds four classic living rooms with one window each, a
 * classic room with windows w5 and w6, a room holding window w7 and the entrance door, and a room
 * with windows w8 to w10. Both hand-built rooms draw their wake and sleep times from the shared
 * companion ranges, so houses differ slightly.
 */
package app.town

import geom.Point2F
import random.RandomUtils
import rs.lib.mp.pixi.TouchPoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ApartmentHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {
    var door: Door? = null

    override fun doAddRooms() {
        val rf = house.roomFactory
        rf.livingClassic("w1")
        rf.livingClassic("w2")
        rf.livingClassic("w3")
        rf.livingClassic("w4")
        val room7 = rf.livingClassic()
        rf.addSimpleWindow(room7, "w5")
        rf.addSimpleWindow(room7, "w6")
        val living = Room(house, 2)
        living.wakeTime = RandomUtils.randomFloat(wakeTimeRange)
        living.sleepTime = RandomUtils.randomFloat(sleepTimeRange)
        living.addChild(SimpleWindow(living, "w7"))

        val door = Door(living)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        val doorX = 90 * 2f
        val doorY = 1157f
        // The enter point (180, 1157) is scaled, so with vectorScale 0.5 the door is entered at
        // (90, 578.5).
        door.setEnterScreenPoint(TouchPoint(vectorScale * doorX, vectorScale * doorY))
        door.controller.setMaxAngle(120f)
        // Exposed after setup so outside code can reach the entrance door.
        door.controller.setPivotAxis(2)
        living.addChild(door)
        this.door = door

        val attic = Room(house, 2)
        attic.wakeTime = RandomUtils.randomFloat(wakeTimeRange)
        attic.sleepTime = RandomUtils.randomFloat(sleepTimeRange)
        attic.addChild(SimpleWindow(attic, "w8"))
        attic.addChild(SimpleWindow(attic, "w9"))
        attic.addChild(SimpleWindow(attic, "w10"))
    }

    companion object {
        /**
         * Each room draws its wake time between 8.5 and 9.1 and its sleep time between 19 and
         * 19.5.
         */
        private val wakeTimeRange = Point2F(8.5f, 9.1f)
        private val sleepTimeRange = Point2F(19f, 19.5f)
    }
}
