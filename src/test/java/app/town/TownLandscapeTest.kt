/*
 * Loads the town landscape by its id through LandscapeTestBase and checks three things: its house
 * parts, which windows are lit at given hours, and the balcony man that a command spawns. Each
 * test calls load first, before part, setTime or window are used. The balcony test also starts
 * play, so idling the main looper advances the man's movement.
 */
package app.town

import app.landscape.LandscapeTestBase
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import town.TownLandscape
import yo.lib.gl.town.man.Man

/** The town, loaded by its id on the weather of Oxford: its houses, their lit windows and the balcony man. */
@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest : LandscapeTestBase("com.yowindow.town") {
    /**
     * Finds a named child inside a house part's display object. checkNotNull turns a missing
     * window into an immediate IllegalStateException.
     */
    private fun window(house: String, name: String): DisplayObject = checkNotNull(LandscapePart.find(part(house).dob as DisplayObjectContainer, name))

    @Test
    fun theTownLoadsByItsIdWithItsHouses() {
        val town = load()
        assertTrue(town is TownLandscape)
        val content = town.view.content
        for (name in listOf("apartmentHouse", "cafeHouse", "shopHouse", "smokeHouse")) {
            // Each house must be found under the view's content and be the same object as its
            // part's display object.
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertTrue(part("apartmentHouse") is ApartmentHousePart)
        assertNotNull("the smoking house's chimney smokes", LandscapePart.find(part("smokeHouse").dob as DisplayObjectContainer, "chimneySmoke"))
        assertNotNull("a flower box under w6", LandscapePart.find(part("smokeHouse").dob as DisplayObjectContainer, "w6Box"))
        // The shop's door must exist, as the !! requires, and have an enter radius of 4.
        assertEquals(4, (part("shopHouse") as ShopHousePart).door!!.enterRadius)
    }

    @Test
    fun theWindowsLightAndDarkenByTheHoursThePartsGive() {
        load()
        // Shop w7 is dark at 12:00, lit at 20:00 and dark at 23:30. Cafe w8 is lit at 20:00, at
        // 23:30 and at 00:30 the next day, then dark at 01:30, so its hours run across midnight.
        setTime(Calendar.JANUARY, 15, 12)
        assertFalse("the shop is dark in daylight", window("shopHouse", "w7").isVisible)
        setTime(Calendar.JANUARY, 15, 20)
        assertTrue("the shop is open until 23", window("shopHouse", "w7").isVisible)
        assertTrue("so is the cafe", window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 15, 23, 30)
        assertFalse("the shop has closed", window("shopHouse", "w7").isVisible)
        assertTrue("the cafe is open past midnight", window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 16, 0, 30)
        assertTrue(window("cafeHouse", "w8").isVisible)
        setTime(Calendar.JANUARY, 16, 1, 30)
        assertFalse("the cafe has closed at one", window("cafeHouse", "w8").isVisible)
        assertFalse("the apartment.s attic sleeps from seven in the evening", window("apartmentHouse", "w8").isVisible)
        assertFalse("nobody lives behind w4 of the smoking house", window("smokeHouse", "w4").isVisible)
    }

    @Test
    fun theBalconySpawnersSpecialEventPutsAManOnTheBalconyAtOnce() {
        val town = load()
        // Playing is started so that the spawned man moves while the main looper is idled.
        town.setPlay(true)
        val cafe = part("cafeHouse").dob as DisplayObjectContainer
        town.runCommand("r")
        // The man is expected as the cafe's first child, at screen position (40, 209).
        val man = cafe.getChildAt(0) as Man
        assertEquals(40f, man.screenX, 0f)
        assertEquals(209f, man.screenY, 0f)
        // A second "r" while the man is out must add no second man.
        town.runCommand("r")
        assertEquals("one man at a time", 1, cafe.children.count { it is Man })
        // he walks out, looks at the town, walks back in and is gone
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue("walks out towards x 10: ${man.screenX}", man.screenX < 40f)
        // Twenty more seconds cover his walk back, after which he must be disposed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertTrue(man.isDisposed)
    }
}
