/*
 * Builds a LandscapeContext for a location and a GMT moment and checks its sun elevation, season
 * and light. contextAt registers location info from the coordinates and selects it in a fresh
 * moment model. It then sets the moment to the 15th of the given month at the given GMT hour and
 * applies it.
 */
package yo.lib.mp.gl.landscape.core

import core.AppContext
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/** The landscape's world read from a place and a time: the sun and the season. */
@RunWith(RobolectricTestRunner::class)
class LandscapeContextTest {
    private fun contextAt(id: String, latitude: Float, longitude: Float, month: Int, hourGmt: Int): LandscapeContext {
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "$id", "latitude": $latitude, "longitude": $longitude}}"""))
        val location = Location(LocationManager())
        val model = MomentModel(location)
        location.select(id)
        // Calendar months are zero-based constants, passed as is; set zeroes the seconds but
        // leaves the milliseconds at their current value.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(2026, month, 15, hourGmt, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
        return LandscapeContext(model, null)
    }

    @Test
    fun theSunAndTheSeasonFollowThePlaceAndTheTime() {
        AppContext.init(RuntimeEnvironment.getApplication())
        // Hours are GMT: 12 is near solar noon at Oxford's longitude, and 2 is near noon in
        // Sydney, about 10 hours ahead by longitude (151.21 / 15 ≈ 10.1).
        val oxfordNoon = contextAt("gn:oxford", 51.75f, -1.26f, Calendar.JANUARY, 12)
        assertEquals("a winter noon in Oxford", 17.0, oxfordNoon.sunElevation, 1.0)
        assertEquals("winter", oxfordNoon.seasonId)
        assertFalse(oxfordNoon.light.isOn)

        val sydneyNoon = contextAt("gn:sydney", -33.87f, 151.21f, Calendar.JANUARY, 2)
        assertEquals("a summer noon in Sydney", 77.0, sydneyNoon.sunElevation, 1.0)
        assertEquals("the season turns south of the equator", "summer", sydneyNoon.seasonId)

        // 14 GMT is about midnight in Sydney, and July falls in its winter.
        val sydneyNight = contextAt("gn:sydney", -33.87f, 151.21f, Calendar.JULY, 14)
        assertEquals("winter", sydneyNight.seasonId)
        assertTrue("the lights are on at night", sydneyNight.light.isOn)
    }
}
