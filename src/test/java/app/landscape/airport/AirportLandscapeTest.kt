/*
 * Loads the landscape with id "com.yowindow.airport" through LandscapeTestBase and checks its
 * named parts, the night lights, the windsock's angle and flapping in the wind, and the egg marker
 * under a beacon. Time is set with setTime, and wind with a speed followed by context.update. The
 * flapping test turns play on and counts frame changes of the sock's movie clip as the looper's
 * clock moves. resetTheEgg turns the egg hunt off after every test.
 */
package app.landscape.airport

import android.os.Looper
import app.landscape.LandscapeTestBase
import egg.EggMarker
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureMovieClip
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The airport, loaded by its id on the weather of Oxford. */
@RunWith(RobolectricTestRunner::class)
class AirportLandscapeTest : LandscapeTestBase("com.yowindow.airport") {
    /**
     * Undoes what the egg test sets, on the same egg index, whichever test ran.
     */
    @After
    fun resetTheEgg() {
        context.eggHuntModel.isEnabled = false
        context.eggHuntModel.eggs[3].isFound = false
    }

    /** The lights that go on at night: each beacon's, each lantern's and pole's, and the windsock's. */
    private fun lights(): List<DisplayObject> =
        (1..17).map { child("beacon${it}_mc", "beacon_mc/light_mc") } +
            (1..5).map { child("lantern${it}_mc", "light_mc") } +
            (2..5).map { child("pole${it}_mc", "light_mc") } +
            child("windSock_mc", "poleLight_mc")

    @Test
    fun theAirportLoadsByItsIdWithItsPartsOnTheirNamedChildren() {
        val airport = load()
        assertTrue(airport is AirportLandscape)
        val content = airport.view.content
        for (name in listOf("ground_mc", "trees_mc", "beacon1_mc", "beacon17_mc", "sign2_mc", "sign8_mc", "lanterns_mc", "poles_mc", "windSock_mc")) {
            assertSame(name, LandscapePart.find(content, name), part(name).dob)
        }
        assertSame(child("lanterns_mc", "lantern5_mc"), part("lantern5_mc").dob)
        assertSame(child("poles_mc", "pole2_mc"), part("pole2_mc").dob)
        // Only the parts' direct children are searched, so this checks that sign1_mc has no part
        // at the top level.
        assertNull("the first sign gets no part", airport.view.parts.children.firstOrNull { it.name == "sign1_mc" })
        assertTrue("the windsock's sock is its movie clip", child("windSock_mc", "sock_mc") is TextureMovieClip)
    }

    @Test
    fun theLightsAreOnAtNightAndOffInTheDay() {
        load()
        setTime(Calendar.JULY, 1, 13)
        assertFalse(context.light.isOn)
        assertTrue(lights().none { it.isVisible })
        // The first value of the beacon body's color transform in daylight, kept to compare with
        // night.
        val dayColor = child("beacon3_mc", "beacon_mc/body_mc").colorTransform!![0]

        // One in the morning, local time, in January: the light must be on.
        setTime(Calendar.JANUARY, 5, 1)
        assertTrue(context.light.isOn)
        assertTrue(lights().all { it.isVisible })
        assertTrue("night darkens the beacons' bodies", child("beacon3_mc", "beacon_mc/body_mc").colorTransform!![0] < dayColor)
    }

    @Test
    fun theWindsockHangsInACalmAndLiesFlatInAGale() {
        load()
        val sock = child("windSock_mc", "sock_mc")
        model.weather.wind.speed.value = 0f
        context.update()
        // Calm gives PI/2, a gale gives 0, and 5 gives an angle strictly between the two.
        assertEquals("hangs straight down", (Math.PI / 2).toFloat(), sock.rotation, 1e-4f)
        model.weather.wind.speed.value = 20f
        context.update()
        assertEquals("lies flat", 0f, sock.rotation, 1e-4f)
        model.weather.wind.speed.value = 5f
        context.update()
        assertTrue("a breeze lifts it part way: ${sock.rotation}", sock.rotation > 0f && sock.rotation < Math.PI / 2)

        // it flaps faster in a gale than in a breeze
        landscape!!.setPlay(true)
        // Moves the looper 1000 times by 1 ms. A step counts when currentFrame differs from the
        // frame remembered at the step before, and the remembered frame is updated on every step,
        // so the result is the number of frame changes in one second.
        fun framesInASecond(wind: Float): Int {
            model.weather.wind.speed.value = wind
            context.update()
            var frame = (sock as TextureMovieClip).currentFrame
            return (1..1000).count {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
                (frame != sock.currentFrame).also { frame = sock.currentFrame }
            }
        }
        // The gale is counted first, then the breeze, on the same playing clip.
        assertTrue(framesInASecond(20f) > framesInASecond(5f))
    }

    @Test
    fun theEggIsPlacedUnderTheFirstBeaconWhileTheEggHuntIsOn() {
        load()
        assertTrue((part("beacon1_mc").dob as DisplayObjectContainer).children.none { it is EggMarker })
        // Disposed before the egg hunt is turned on, so the second load builds a new landscape
        // that gets the marker.
        landscape!!.dispose()

        context.eggHuntModel.isEnabled = true
        context.eggHuntModel.eggs[3].isFound = false
        load()
        val beacon = part("beacon1_mc").dob as DisplayObjectContainer
        // The marker must be the beacon part's first child, or the cast throws.
        val egg = beacon.children[0] as EggMarker
        assertTrue(egg.isVisible)
        // The marker hides as soon as its egg is marked found, with no update or frame in between.
        context.eggHuntModel.eggs[3].isFound = true
        assertFalse("a found egg is no longer shown", egg.isVisible)
    }
}
