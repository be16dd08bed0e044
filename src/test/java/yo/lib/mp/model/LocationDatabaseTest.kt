/*
 * Round-trips locations through the location manager's repository. One test saves a location with
 * a fixed home and reads it back with a fresh manager and load task; the other loads a district
 * whose city is absent. Both tests clear the static LocationInfoCollection map first, because that
 * map outlives each manager.
 */
package yo.lib.mp.model

import android.os.Looper
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import storage.StorageLocation
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerLoadTask

@RunWith(RobolectricTestRunner::class)
class LocationDatabaseTest {
    @Test
    fun locationSavedIsLoadedAgainThroughTheDatabase() {
        AppContext.init(RuntimeEnvironment.getApplication())
        LocationInfoCollection.map.clear()
        val manager = LocationManager()
        var write: Task? = null
        // The write runs as a task that apply() starts, so the task is captured from its start
        // signal. The listener is attached before apply() so that the start is not missed.
        manager.repository.getWriteTransactionTask().onStartSignal.add { write = it.task }
        manager.addLocation(LocationInfo.parseJsonString(
            """{"landscape": "com.example.valley", "server": {"id": "gn:703448", "name": "Kyiv", "e_time_zone": "+02:00"}}"""))
        manager.fixedHomeId = "gn:703448"
        manager.apply()
        val end = System.currentTimeMillis() + 5000
        // Pumps the main looper every 5 ms until the write finishes or 5 s pass. On timeout write
        // may still be null, and the !! below then fails.
        while (write?.isFinished != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(write!!.isSuccess)

        // The map is cleared again so that the checks below can pass only if the data came back
        // from the database, not from the entries left in memory.
        LocationInfoCollection.map.clear()
        val loaded = LocationManager()
        val load = LocationManagerLoadTask(loaded)
        load.start()
        assertTrue(load.isSuccess)
        assertEquals("gn:703448", loaded.fixedHomeId)
        assertEquals("gn:703448", loaded.resolveId("#home"))
        val info = LocationInfoCollection.get("gn:703448")
        assertEquals("Kyiv", info.formatTitle())
        assertEquals("com.example.valley", info.findLandscapeId())
        assertEquals(2f, info.getTimeZone(), 0f)
        assertTrue("the fixed fallback location is added", LocationInfoCollection.getOrNull("gn:2640729") != null)
    }

    @Test
    fun aDistrictWhoseCityIsNotSavedLeavesTheOtherLocationsLoaded() {
        AppContext.init(RuntimeEnvironment.getApplication())
        LocationInfoCollection.map.clear()
        val district = """{"server": {"id": "gn:1", "name": "Podil", "city_id": "gn:703448"}}"""
        // The district's city_id names a location that is not in the map passed in, yet the
        // fallback entry must still be added.
        LocationManagerLoadTask(LocationManager()).addLocationInfos(hashMapOf("gn:1" to StorageLocation("gn:1", district)))
        assertTrue("the fixed fallback location is added", LocationInfoCollection.getOrNull("gn:2640729") != null)
    }
}
