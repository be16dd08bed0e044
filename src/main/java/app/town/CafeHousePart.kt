/*
 * Builds a cafe house part: seven classic living rooms, then a room kept as cafeRoom with window
 * w8 and the entrance door. A BalconySpawner is added as a child part at construction. cafeRoom is
 * lateinit and set only in doAddRooms, so reading it earlier throws.
 */
package app.town

import rs.lib.mp.pixi.TouchPoint
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class CafeHousePart(path: String, vectorScale: Float) : SimpleHousePart(path, vectorScale) {
    private val balconyPart = BalconySpawner()
    var door: Door? = null

    lateinit var cafeRoom: Room
        private set

    init {
        add(balconyPart)
    }

    override fun doAddRooms() {
        val rf = house.roomFactory
        rf.livingClassic("w1")
        rf.livingClassic("w2")
        rf.livingClassic("w3")
        rf.livingClassic("w4")
        rf.livingClassic("w5")
        rf.livingClassic("w6")
        rf.livingClassic("w7")
        val room7 = Room(house, 2)
        cafeRoom = room7
        // Fixed times rather than random ones, with a sleep time of 1 that is lower than the wake
        // time of 9.
        room7.wakeTime = 9f
        room7.sleepTime = 1f
        room7.addChild(SimpleWindow(room7, "w8"))

        val door = Door(room7)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        val doorX = 225 * 2f
        val doorY = 1147f
        // Scaled like the other doors: with vectorScale 0.5 the enter point is (225, 573.5).
        door.setEnterScreenPoint(TouchPoint(vectorScale * doorX, vectorScale * doorY))
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        room7.addChild(door)
        this.door = door
    }
}
