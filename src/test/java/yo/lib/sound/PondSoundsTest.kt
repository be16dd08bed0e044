/*
 * Checks the pond's sound controllers on a LandscapeContext built in setUp from a moment model of
 * one fixed location and moment. Tests write the sun's elevation straight into the model, and the
 * controllers queue sounds in the SoundContext scheduler, whose pending entries are counted or
 * inspected. The brook test reaches PondAmbience's private brookSound by reflection.
 */
package yo.lib.sound

import app.landscape.PondAmbience
import app.sound.PoolSound
import app.sound.SoundManager
import core.AppContext
import java.util.Calendar
import java.util.TimeZone
import yo.lib.mp.gl.landscape.core.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wind.SeasonController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/** The pond's sounds on a landscape's context: birds by day, frogs at sunset, the brook above the frost. */
@RunWith(RobolectricTestRunner::class)
class PondSoundsTest {
    private lateinit var host: LandscapeContext

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "gn:kyoto", "latitude": 35.01, "longitude": 135.77}}"""))
        val location = Location(LocationManager())
        val model = MomentModel(location)
        location.select("gn:kyoto")
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, Calendar.JUNE, 15, 3, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
        host = LandscapeContext(model, SoundManager("sound"))
    }

    private fun sun(elevation: Double) {
        host.model.astro.sunMoonState.sunPosition.elevation = elevation
    }

    @Test
    fun geeseAndCraneCallOnlyWhileTheSunIsUp() {
        sun(30.0)
        val sounds = SoundContext(host.soundManager, host)
        val pond = PondSoundController(sounds)
        pond.update()
        // With the sun at 30, three entries are pending: a bird's call beside the frogs' and the
        // ducks'.
        assertEquals("a bird's call waits beside the frogs' and the ducks'", 3, sounds.scheduler.pending.size)

        sun(-10.0)
        // The context is updated for the new elevation before the pond controller schedules again,
        // and after that two entries are pending.
        sounds.update()
        pond.update()
        assertEquals("only frogs and ducks at night", 2, sounds.scheduler.pending.size)
    }

    @Test
    fun frogsCallOftenerAsTheSunSetsThanAtNoonOrSunrise() {
        // the longest wait of 20 frogs: about 1 s at sunset, up to 10 s otherwise
        fun longestWait(before: Double, now: Double): Long {
            sun(before)
            val sounds = SoundContext(host.soundManager, host)
            sun(now)
            sounds.update()
            List(20) { FrogMultiSoundController(sounds) }.forEach { it.update() }
            return sounds.scheduler.pending.maxOf { it.delay }
        }
        // 4000 ms separates the sunset waits of about 1 s from the waits of up to 10 s at other
        // times.
        assertTrue("sunset", longestWait(0.5, 0.0) <= 4000)
        assertTrue("noon", longestWait(30.0, 30.0) > 4000)
        assertTrue("sunrise", longestWait(-0.5, 0.0) > 4000)
    }

    @Test
    fun theBrookIsSilentAtOrBelowMinusTwoDegrees() {
        val ambience = PondAmbience(host, SeasonController())
        ambience.setPlaying(true)
        ambience.start()
        val brook = PondAmbience::class.java.getDeclaredField("brookSound")
            .apply { isAccessible = true }.get(ambience) as PoolSound
        // A loop value of -1 is checked as looping without end.
        assertEquals("the brook loops on", -1, brook.loop)

        fun weather(temperature: Float) {
            host.weather.temperature.value = temperature
            // The temperature is set on the context's weather, and host.update() is called so that
            // the brook's audibility follows it.
            host.update()
        }
        weather(5f)
        assertTrue(brook.isAudible)
        // -2 silences the brook and -1.5 brings it back, so the cut-off is at -2, inclusive.
        weather(-2f)
        assertFalse(brook.isAudible)
        weather(-1.5f)
        assertTrue(brook.isAudible)
        ambience.dispose()
    }
}
