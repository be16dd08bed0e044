package yo.lib.mp.model.location

import rs.lib.mp.event.Signal
import rs.lib.mp.thread.InvalidateAction

/**
 * The user's locations: the fixed home (or the one found by geo-location), the selected one and
 * the recently used ones. Changes are told on [onChange] and saved by [repository], once for any
 * number of [invalidate] calls.
 */
class LocationManager {
    val onChange = Signal<Any?>()
    @JvmField
    val repository = LocationRepository(this)
    private val geoLocationMonitor = GeoLocationMonitor()
    private var fixedHomeId: String? = null
    private var selectedId: String? = null
    private var geoLocationEnabled = false
    private val recentIds = ArrayList<String>()
    private val applyAction = InvalidateAction(Runnable { doApply() }, "LocationManager.apply")
    private var isChanged = false

    fun getGeoLocationMonitor(): GeoLocationMonitor = geoLocationMonitor

    fun getFixedHomeId(): String? = fixedHomeId

    fun isFixedHomeDefined(): Boolean = fixedHomeId != null

    /** Makes the place the home, and remembers it. */
    fun setFixedHomeId(id: String?) {
        if (fixedHomeId == id) return
        fixedHomeId = id
        if (id != null) addRecent(id)
        markChanged()
    }

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    fun setGeoLocationEnabled(value: Boolean) {
        if (geoLocationEnabled == value) return
        geoLocationEnabled = value
        markChanged()
    }

    /** The place found by geo-location, while geo-location is on. */
    fun getGeoLocationInfo(): LocationInfo? = if (geoLocationEnabled) geoLocationMonitor.info else null

    /** The home: the fixed one, else the one found by geo-location. */
    fun resolveHomeId(): String? = fixedHomeId ?: getGeoLocationInfo()?.id

    /** The place an id stands for: "#home" is the home, any other id stands for itself. */
    fun resolveId(id: String?): String? = if (id == LocationId.HOME) resolveHomeId() else id

    /** The city of a district, or the place itself; null for an unknown place. */
    fun resolveCityIdOrNull(id: String?): String? {
        val info = LocationInfoCollection.getOrNull(resolveId(id)) ?: return null
        return LocationId.normalizeIdOrNull(info.serverInfo.cityId) ?: info.id
    }

    fun getSelectedId(): String? = selectedId

    @JvmOverloads
    fun selectLocation(id: String, isAuto: Boolean = false) {
        if (selectedId == id) return
        selectedId = id
        if (!isAuto && id != LocationId.HOME) addRecent(id)
        markChanged()
    }

    /** Adds a place the server told of, to be saved with the locations. */
    fun addLocation(info: LocationInfo) {
        LocationInfoCollection.put(info)
        addRecent(checkNotNull(info.id))
        markChanged()
    }

    fun getRecentIds(): List<String> = recentIds

    internal fun readProperties(home: String?, selected: String?, geoLocation: Boolean, recent: List<String>) {
        fixedHomeId = home
        selectedId = selected
        geoLocationEnabled = geoLocation
        recentIds.clear()
        recentIds.addAll(recent)
    }

    /** Marks the locations changed; [apply] follows soon. */
    fun invalidate() {
        applyAction.invalidate()
    }

    /** Saves what changed and tells the listeners, now. */
    fun apply() {
        applyAction.invalidate()
        applyAction.validate()
    }

    private fun doApply() {
        if (isChanged) {
            isChanged = false
            repository.save()
        }
        onChange.dispatch(null)
    }

    private fun markChanged() {
        isChanged = true
        invalidate()
    }

    private fun addRecent(id: String) {
        recentIds.remove(id)
        recentIds.add(0, id)
    }
}
