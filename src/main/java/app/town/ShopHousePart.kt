/*
 * Builds a shop house part: one classic attic room, six classic living rooms, and a room named
 * "shop" with window w7 and a door, using fixed wake 9 and sleep 23 times.
 */
package app.town

import rs.lib.mp.pixi.TouchPoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ShopHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {
    var door: Door? = null

    override fun doAddRooms() {
        val rf = house.roomFactory
        rf.atticClassic("w0")
        rf.livingClassic("w1")
        rf.livingClassic("w2")
        rf.livingClassic("w3")
        rf.livingClassic("w4")
        rf.livingClassic("w5")
        rf.livingClassic("w6")
        val room = Room(house, 2)
        room.name = "shop"
        room.wakeTime = 9f
        room.sleepTime = 23f
        room.addChild(SimpleWindow(room, "w7"))

        val door = Door(room)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        val doorX = 47 * 2f
        val doorY = 1141f
        door.setEnterScreenPoint(TouchPoint(vectorScale * doorX, vectorScale * doorY))
        // Only this door sets enterRadius among these house parts; the others keep the default.
        door.enterRadius = 4
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        room.addChild(door)
        this.door = door
    }
}
