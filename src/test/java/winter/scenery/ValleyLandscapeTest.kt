/*
 * Loads the winter valley through LandscapeTestBase and checks it against its display tree and the
 * model. Each named part has to be attached to the child of that name. The windmill wheel's
 * rotation has to grow with the wind, the village windows have to light by the hour, and the sheep
 * sound has to be scheduled only while the sun is up. Time and weather are changed through the
 * base class's model, context and setTime, and animation runs by idling the main looper.
 */
package winter.scenery

import app.landscape.LandscapeTestBase
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import org.junit.Assert.assertSame
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.sound.SheepFlockSoundController

/** The winter valley, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class ValleyLandscapeTest : LandscapeTestBase("com.yowindow.valley") {

    @Test
    fun theValleyLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val valley = load()
        assertTrue(valley is WinterLandscape)
        val content = valley.view.content
        // Each listed part's display object has to be the very child found under its name. Nested
        // parts are reached by path, such as the house inside the windmill.
        for (name in listOf("front", "shadow", "hillLeft", "barn", "windMill", "bridge", "village", "hillRight", "snowman", "balloons", "rain")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertSame(LandscapePart.find(content, "windMill/house"), part("house").dob)
    }

    @Test
    fun theWindmillTurnsFasterInStrongerWind() {
        load()
        // Play is switched on so that idling the looper advances the wheel's animation.
        landscape!!.setPlay(true)
        val wheel = LandscapePart.find(part("windMill").dob as DisplayObjectContainer, "wheel")!!
        fun turnInASecond(wind: Float): Float {
            // Setting a wind speed and then calling context.update applies it before the rotation
            // is sampled.
            model.weather.wind.speed.value = wind
            context.update()
            val before = wheel.rotation
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            return wheel.rotation - before
        }
        val breeze = turnInASecond(3f)
        assertTrue("a breeze turns the wheel: $breeze", breeze > 0f)
        val gale = turnInASecond(9f)
        // Tripling the wind from 3 to 9 would turn the wheel 9 times as far if the speed follows
        // the square of the wind. The check asks for more than 8 times, which leaves a margin.
        assertTrue("the wheel turns with the square of the wind: $breeze, $gale", gale > breeze * 8f)
    }

    @Test
    fun theDistantWindowsLightByTheHour() {
        load()
        // while playing, the lights follow the moment
        landscape!!.setPlay(true)
        // The lights are the first BuildingLights child of the village, and a window counts as lit
        // when it is visible.
        val lights = (part("village").dob as DisplayObjectContainer).children.first { it is BuildingLights } as BuildingLights
        fun lit() = lights.windowSheet.children.count { it.isVisible }
        setTime(Calendar.JANUARY, 15, 13)
        assertEquals("none at noon", 0, lit())
        setTime(Calendar.JANUARY, 15, 21)
        assertTrue("the village is up in the evening", lit() > 0)
        setTime(Calendar.JANUARY, 15, 4)
        assertEquals("all asleep at four in the morning", 0, lit())
    }

    @Test
    fun theSheepAreHeardOnlyWhileTheSunIsUp() {
        fun sheepWaiting(elevation: Double): Int {
            model.astro.sunMoonState.sunPosition.elevation = elevation
            // A new SoundContext is built on each call, so its scheduler's pending count shows
            // only what this one controller update added: one bleat at 20° of sun elevation and
            // none at -10°.
            val sounds = SoundContext(context.soundManager, context)
            SheepFlockSoundController(sounds).update()
            return sounds.scheduler.pending.size
        }
        assertEquals("a bleat waits by day", 1, sheepWaiting(20.0))
        assertEquals("none at night", 0, sheepWaiting(-10.0))
    }
}
