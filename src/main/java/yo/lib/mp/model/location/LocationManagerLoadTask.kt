/*
 * Loads saved locations and location manager properties in one database transaction, then builds
 * LocationInfo entries once it commits. doRun reads the "location" JSON value and every location
 * row into jsonText and locationMap. The afterCommit callback consumes both: it sets the
 * first-launch flag, fills LocationInfoCollection and passes the properties JSON to the
 * repository. A rollback reports the error and finishes the task with an error; doFinish calls
 * locationManager.apply only after a successful run.
 */
package yo.lib.mp.model.location

import core.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import storage.StorageLocation
import rs.lib.mp.thread.ThreadGuard
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Loads saved location records and the location manager properties from the database
 * and creates LocationInfo objects for the records.
 */
class LocationManagerLoadTask(val locationManager: LocationManager) : Task() {
    /**
     * Row id to stored row, filled inside the transaction and read in afterCommit; a repeated id
     * keeps the last row.
     */
    private val locationMap = HashMap<String, StorageLocation>()
    /**
     * Stays null when no "location" row exists, and then repository.readJson is skipped.
     */
    var jsonText: String? = null

    /**
     * Creates LocationInfo objects and adds them to LocationInfoCollection.
     * Creates missed cities parent locations, e.g. city of a district if the district is saved.
     */
    fun addLocationInfos(locationMap: HashMap<String, StorageLocation>) {
        // LocationInfoCollection is shared, so this must run on the guarded thread.
        ThreadGuard.assertThread()

        for (entry in locationMap.entries) {
            val info = LocationInfo.parseJsonString(entry.value.json)
            val serverInfo = info.serverInfo
            // A district's parent city is added first, taken from the same saved rows.
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                if (LocationInfoCollection.getOrNull(cityId) == null) {
                    val cityLocation = locationMap.get(cityId)
                    if (cityLocation == null) {
                        ErrorReporter.setKey("id", entry.key)
                        ErrorReporter.setKey("cityId", cityId)
                        val e = IllegalStateException("cityInfo missing")
                        ErrorReporter.report(e)
                        // Only this district is skipped; the other entries and the Oxford fallback
                        // are still added.
                        continue
                    }
                    val cityInfo = LocationInfo.parseJsonString(cityLocation.json)
                    // If the city is also its own entry, the check at the next step keeps it from
                    // being added twice.
                    LocationInfoCollection.put(cityInfo)
                }
            }
            // Skips entries already added as a parent city earlier in the loop.
            if (LocationInfoCollection.getOrNull(entry.key) == null) {
                LocationInfoCollection.put(info)
            }
        }

        // Oxford is added when it is missing from the saved locations
        if (!locationMap.containsKey(LocationManager.DEFAULT_HOME_ID)) {
            val oxfordJson = JsonUtil.toJsonObject(JsonUtil.parse("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""))
            val info = LocationInfo(null)
            // A false result throws, which aborts the rest of the commit callback.
            if (!info.readJson(oxfordJson)) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(info)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // apply runs only after a successful load; require throws otherwise.
        require(isSuccess())
        locationManager.apply()
    }

    override fun doRun() {
        val db = MpOptionsDatabaseAccess.getDb()
        // The callbacks are registered first but run after the transaction ends, so they see the
        // values read below.
        db.transaction {
            afterRollback {
                ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                errorFinish(RsError("error", "Error"))
            }
            afterCommit {
                // True only when no location rows were saved.
                locationManager.repository.setFirstLaunch(locationMap.isEmpty())
                addLocationInfos(locationMap)
                val jsonText = jsonText
                if (jsonText != null) {
                    val jsonObject = JsonUtil.parseObject(jsonText)
                    locationManager.repository.readJson(jsonObject)
                }
            }
            jsonText = db.jsonMapQueries.get("location").executeAsOneOrNull()?.value
            for (e in db.locationQueries.selectAll().executeAsList()) {
                locationMap.put(e.id, e)
            }
        }
    }
}
