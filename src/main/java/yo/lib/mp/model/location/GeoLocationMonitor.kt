package yo.lib.mp.model.location

import geo.LocationService
import rs.lib.mp.event.Signal

/** Follows the place the device is at, as the location service finds it. */
class GeoLocationMonitor {
    val onChange = Signal<Any?>()

    /** The place found last, or null. */
    var info: LocationInfo? = null
        private set

    /** The service that finds the device's position. */
    var locationService: LocationService? = null

    private var requestTask: GeoLocationRequestTask? = null

    /** Finds the place the device is at, unless a search is under way; the place found is kept and becomes [info]. */
    fun requestLocation() {
        // A request while a search runs is dropped. Its caller learns the result through info and
        // onChange.
        if (requestTask?.isRunning == true) return
        val task = GeoLocationRequestTask(this)
        requestTask = task
        task.onFinishSignal.add {
            val found = task.locationInfo
            // A failed search, or one with no place, leaves info as it was.
            if (task.isSuccess && found != null) {
                // The place goes into the collection before onChange, so listeners can look it up
                // by id.
                LocationInfoCollection.put(found)
                setInfo(found)
            }
        }
        task.start()
    }

    /** Takes the place that the location service resolved the device's position to. */
    fun setInfo(info: LocationInfo?) {
        // Compared by identity. Only another object dispatches onChange.
        if (this.info === info) return
        this.info = info
        onChange.dispatch(null)
    }
}
