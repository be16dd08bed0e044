/*
 * Loads the landscape with id "com.yowindow.oriental" through LandscapeTestBase and checks its
 * named parts, the smoke's answer to wind, the winter snow, the egg marker and the pines' sway.
 * Each wind change is followed by context.update, so the landscape reads the new speed before the
 * assertions. Tests that animate turn play on and advance the main looper's clock. resetTheEgg
 * turns the egg hunt off after every test, so the egg state does not carry into the next test.
 */
package app.landscape

import android.os.Looper
import egg.EggMarker
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import smoke.PuffClip
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The oriental season landscape, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class SeasonLandscapeTest : LandscapeTestBase("com.yowindow.oriental") {
    /**
     * Undoes what the egg test sets, on the same egg index, whichever test ran.
     */
    @After
    fun resetTheEgg() {
        context.eggHuntModel.isEnabled = false
        context.eggHuntModel.eggs[4].isFound = false
    }

    @Test
    fun theLandscapeLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val oriental = load()
        assertTrue(oriental is SeasonLandscape)
        val content = oriental.view.content
        // Each name must resolve to one and the same instance both as a named child of the content
        // and as its part's display object.
        for (name in listOf("mountains_mc", "pine_mc", "forest_mc", "bridge_mc", "rightWaterStones_mc", "riverBank_mc", "rightGround_mc", "stone8_mc")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        // Nested parts: mountain3_mc and smoke_mc are found as children of mountains_mc.
        assertSame(child("mountains_mc", "mountain3_mc"), part("mountain3_mc").dob)
        assertSame(child("mountains_mc", "smoke_mc"), part("smoke_mc").dob)
    }

    @Test
    fun theWindTurnsTheSmoke() {
        load()
        setTime(Calendar.JULY, 1, 14)
        landscape!!.setPlay(true)
        // first throws if the smoke part holds no PuffClip.
        val puff = (part("smoke_mc").dob as DisplayObjectContainer).children.first { it is PuffClip }
        // the smoke fades in as the day turns to its hour
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("smokes at two in the afternoon", 1f, puff.alpha, 1e-4f)
        model.weather.wind.speed.value = 0f
        // The rotation is read right after update, with no frames in between, so it reflects the
        // new speed at once.
        context.update()
        assertEquals("rises straight up in a calm", 0f, puff.rotation, 1e-4f)
        model.weather.wind.speed.value = 5f
        context.update()
        assertTrue("a breeze turns it: ${puff.rotation}", puff.rotation > 0f)
        // Kept so that the gale's rotation can be compared with the breeze's.
        val breeze = puff.rotation
        model.weather.wind.speed.value = 20f
        context.update()
        assertTrue("a gale turns it further", puff.rotation > breeze)
    }

    @Test
    fun winterPutsSnowOnThePartsThatHaveIt() {
        load()
        setTime(Calendar.JULY, 1, 13)
        assertFalse(child("mountains_mc", "mountain3_mc/snow_mc").isVisible)
        // Same hour as the July check, so only the season differs between the two.
        setTime(Calendar.JANUARY, 15, 13)
        assertTrue(child("mountains_mc", "mountain3_mc/snow_mc").isVisible)
        assertTrue(child("mountains_mc", "mountain4_mc/snow_mc").isVisible)
        assertFalse("the nearest mountain has none", child("mountains_mc", "mountain1_mc/snow_mc").isVisible)
        assertTrue(child("rightGround_mc", "snow_mc").isVisible)
        assertTrue(child("leftForeground_mc", "snow_mc").isVisible)
    }

    @Test
    fun theEggIsPlacedBesideTheRightWaterStonesWhileTheEggHuntIsOn() {
        load()
        assertTrue((part("rightWaterStones_mc").dob as DisplayObjectContainer).children.none { it is EggMarker })
        // Disposed before the egg hunt is turned on, so the second load builds a fresh landscape;
        // tearDown then disposes only that second one.
        landscape!!.dispose()

        context.eggHuntModel.isEnabled = true
        context.eggHuntModel.eggs[4].isFound = false
        load()
        val stones = part("rightWaterStones_mc").dob as DisplayObjectContainer
        val egg = stones.children.first { it is EggMarker }
        assertTrue(egg.isVisible)
    }

    /** The trunks of the pines: each tree's block_mc, or the tree itself when it has none. */
    private fun trunks(): List<DisplayObject> =
        (part("pine_mc").dob as DisplayObjectContainer).children.filter { it.name != "trunk_mc" }.map {
            (it as DisplayObjectContainer).getChildByNameOrNull("block_mc") ?: it
        }

    /** The widest swing of the trunks over 8 seconds of ticks at the wind. */
    private fun swayAt(wind: Float): Float {
        // update applies the speed before the ticks, so every sample is taken at the new wind.
        model.weather.wind.speed.value = wind
        context.update()
        var most = 0f
        // 240 steps of 34 ms make 8160 ms of looper time; the largest absolute rotation of any
        // trunk at any step is kept, so a swing either way counts.
        repeat(240) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34))
            most = maxOf(most, trunks().maxOf { Math.abs(it.rotation) })
        }
        return most
    }

    @Test
    fun moreWindSwaysThePinesMore() {
        load().setPlay(true)
        assertTrue(trunks().isNotEmpty())
        // Run in order on one landscape, so each speed starts from wherever the previous run left
        // the trees.
        val calm = swayAt(0f)
        val breeze = swayAt(7f)
        val gale = swayAt(12f)
        assertEquals("still in a calm", 0f, calm, 1e-6f)
        assertTrue("a breeze sways them: $breeze", breeze > 0f)
        assertTrue("a gale sways them more: $gale > $breeze", gale > breeze)
    }
}
