/*
 * Loads weather for three locations from a weather server built from a JSON file. The server's URL
 * is set into YoServer before each test, and the server is stopped after. Each moment model
 * selects its own location and loads separately: two known ids return values, and an unknown id
 * leaves have false with an error set. Moving one moment four hours ahead then shows the forecast
 * value.
 */
package yo.lib.mp.model

import android.os.Looper
import core.AppContext
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weatherserver.WeatherServer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class WeatherLoadTest {
    private lateinit var server: WeatherServer

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        server = WeatherServer(File("stubs/servers/weatherserver/weather-data.json"))
        YoServer.weatherUrl = server.url
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun momentModelOf(id: String): MomentModel {
        val location = Location(LocationManager())
        val model = MomentModel(location)
        location.select(id)
        return model
    }

    /**
     * Pumps the main looper every 5 ms until done() holds or 5 s pass, without failing on timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun eachLocationGetsItsOwnWeatherAndAServerErrorReachesTheMomentModel() {
        val oxford = momentModelOf("gn:2640729")
        val kyiv = momentModelOf("gn:703448")
        val unknown = momentModelOf("gn:1")
        // All three loads run together. The wait ends only when both known locations have weather
        // and the unknown one has an error.
        idleUntil { oxford.weather.have && kyiv.weather.have && unknown.weather.error != null }

        assertEquals(14.5f, oxford.weather.temperature.value, 0f)
        assertEquals("partlyCloudy", oxford.weather.sky.clouds.value)
        assertEquals(-3.0f, kyiv.weather.temperature.value, 0f)
        assertEquals("snow", kyiv.weather.sky.precipitation.mode)
        assertNull(oxford.weather.error)

        assertFalse(unknown.weather.have)
        assertNotNull(unknown.weather.error)

        // 4 * 3600000 ms is four hours. After apply() the temperature reads 12.0 instead of the
        // current 14.5.
        oxford.moment.setGmt(oxford.moment.gmt + 4 * 3600000L)
        oxford.moment.apply()
        assertEquals("a later moment shows the forecast", 12.0f, oxford.weather.temperature.value, 0f)
    }
}
