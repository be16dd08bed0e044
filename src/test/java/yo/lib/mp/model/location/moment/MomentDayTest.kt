/*
 * Checks the sun and moon times of a moment model's day for given coordinates and dates. modelAt
 * puts a location into the shared LocationInfoCollection, selects it on a new model and sets the
 * moment to noon GMT of that date. The tests then read sunrise, sunset, day length and moon phase
 * from the model.
 */
package yo.lib.mp.model.location.moment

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

/** Sunrise, sunset, day length and the moon of a moment model's day, by place and date. */
@RunWith(RobolectricTestRunner::class)
class MomentDayTest {
    private fun modelAt(id: String, latitude: Float, longitude: Float, month: Int, day: Int): MomentModel {
        AppContext.init(RuntimeEnvironment.getApplication())
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server": {"id": "$id", "latitude": $latitude, "longitude": $longitude, "e_time_zone": "+01:00"}}"""))
        val location = Location(LocationManager())
        val model = MomentModel(location)
        location.select(id)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        // Calendar months are zero-based, so callers pass constants such as Calendar.JUNE.
        calendar.set(2026, month, day, 12, 0, 0)
        model.moment.setGmt(calendar.timeInMillis)
        model.moment.apply()
        return model
    }

    /**
     * Gives hours from the start of the moment's local day. For example, a time 4.72 hours after
     * dayStart is 4:43.
     */
    private fun localHours(model: MomentModel, time: Long) = (time - model.moment.dayStart) / 3600000.0

    @Test
    fun sunriseSunsetAndDayLengthFollowThePlaceAndTheDate() {
        val oxford = modelAt("gn:oxford", 51.75f, -1.26f, Calendar.JUNE, 21)
        val times = oxford.day.getSunRiseSetTime()
        // A tolerance of 0.08 h is about 5 minutes either side.
        assertEquals("sunrise at 4:43 summer time", 4.72, localHours(oxford, times.getSunrise()), 0.08)
        assertEquals("sunset at 21:30", 21.5, localHours(oxford, times.getSunset()), 0.08)
        assertTrue(MomentModelUtil.formatDayLength(oxford), MomentModelUtil.formatDayLength(oxford).matches(Regex("Day length 16:(4|5)\\d")))

        val tromso = modelAt("gn:tromso", 69.65f, 18.96f, Calendar.DECEMBER, 21)
        // When the sun never rises, both sunrise and sunset come back as 0, and the day length is
        // formatted as 0:00.
        assertEquals("polar night: no sunrise", 0L, tromso.day.getSunRiseSetTime().getSunrise())
        assertEquals(0L, tromso.day.getSunRiseSetTime().getSunset())
        assertEquals("Day length 0:00", MomentModelUtil.formatDayLength(tromso))
    }

    @Test
    fun theMoonGrowsFromNewToFull() {
        val fullMoon = modelAt("gn:oxford", 51.75f, -1.26f, Calendar.JANUARY, 3)
        // The thresholds put the full moon near phase 1 and the new moon near phase 0.
        assertTrue(fullMoon.astro.sunMoonState.phase > 0.97)
        val newMoon = modelAt("gn:oxford", 51.75f, -1.26f, Calendar.JANUARY, 18)
        assertTrue(newMoon.astro.sunMoonState.phase < 0.03)
        // Four days after the new moon the moon is growing; three days after the full moon it is
        // not.
        assertTrue(modelAt("gn:oxford", 51.75f, -1.26f, Calendar.JANUARY, 22).day.isMoonGrowing())
        assertFalse(modelAt("gn:oxford", 51.75f, -1.26f, Calendar.JANUARY, 6).day.isMoonGrowing())
    }
}
