package yo.lib.mp.model.location

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.InvalidateAction
import yo.lib.mp.model.weather.WeatherManager

/**
 * The user's locations: the fixed home (or the one found by geo-location), the selected one and
 * the recently used ones. Changes are told on [onChange] and saved by [repository], once for any
 * number of [invalidate] calls.
 */
class LocationManager {
    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val repository = LocationRepository(this)
    private val geoLocationMonitor = GeoLocationMonitor()
    private var selectedId: String? = null
    private var geoLocationEnabled = false
    private val recentIds = ArrayList<String>()
    /**
     * Any number of invalidate() calls before it runs end in a single doApply().
     */
    private val applyAction = InvalidateAction(Runnable { doApply() }, "LocationManager.apply")
    /**
     * Separates saving from telling: only real changes reach the repository, while every apply
     * still dispatches onChange.
     */
    private var isChanged = false

    init {
        // the place found by geo-location is the home while geo-location is on
        geoLocationMonitor.onChange.add { if (geoLocationEnabled) markChanged() }
    }

    fun getGeoLocationMonitor(): GeoLocationMonitor = geoLocationMonitor

    private var fixedHome: String? = null

    fun isFixedHomeDefined(): Boolean = fixedHomeId != null

    /** The home the user fixed; setting it makes the place the home, and remembers it. */
    var fixedHomeId: String?
        get() = fixedHome
        set(id) {
            // Setting the same home again neither touches the recent list nor saves.
            if (fixedHome == id) return
            fixedHome = id
            if (id != null) addRecent(id)
            markChanged()
        }

    /** The geo-location's own properties, such as the landscape chosen for it. */
    val geoLocationInfo = GeoLocationInfo()

    /** The radius within which a transient weather report applies to a place. */
    var transientWeatherRadiusMeters = 0

    fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

    /** Switches geo-location; switched on, it looks for the place the device is at. */
    fun setGeoLocationEnabled(value: Boolean) {
        // Switching on when already on does not ask the monitor for a new position.
        if (geoLocationEnabled == value) return
        geoLocationEnabled = value
        markChanged()
        // Marked changed first, so the save and the change event come whether or not the lookup
        // finds a place.
        if (value) geoLocationMonitor.requestLocation()
    }

    /**
     * The home: the fixed one, else the one found by geo-location while it is on, else Oxford,
     * which the location load always puts in the collection.
     */
    fun resolveHomeId(): String = fixedHomeId ?: (if (geoLocationEnabled) geoLocationMonitor.info?.id else null) ?: DEFAULT_HOME_ID

    /** The place an id stands for: "#home" is the home, any other id stands for itself. */
    fun resolveId(id: String?): String? = if (id == LocationId.HOME) resolveHomeId() else id

    /** The city of a district, or the place itself; null for an unknown place. */
    fun resolveCityIdOrNull(id: String?): String? {
        val info = LocationInfoCollection.getOrNull(resolveId(id)) ?: return null
        // A district's city id is normalized first; a blank or unusable city id falls back to the
        // place itself.
        return LocationId.normalizeIdOrNull(info.serverInfo.cityId) ?: info.id
    }

    /** The provider of the place's [requestId] weather: the one the requests use, else the place's own, else the default. */
    fun resolveProviderId(id: String?, requestId: String): String? =
        WeatherManager.getProviderId(requestId)
            ?: LocationInfoCollection.getOrNull(resolveId(id))?.serverInfo?.getProviderId(requestId)
            ?: WeatherManager.getDefaultProviderId(requestId)

    fun getSelectedId(): String? = selectedId

    @JvmOverloads
    fun selectLocation(id: String, isAuto: Boolean = false) {
        if (selectedId == id) return
        selectedId = id
        // "#home" is an alias that resolves to a different place as the home changes, so it is
        // never remembered. Automatic selections do not count as the user's choice either.
        if (!isAuto && id != LocationId.HOME) addRecent(id)
        markChanged()
    }

    /** Adds a place the server told of, to be saved with the locations. */
    fun addLocation(info: LocationInfo) {
        LocationInfoCollection.put(info)
        // Stored places are remembered as recent, because save() writes only the infos of recent
        // ids.
        addRecent(checkNotNull(info.id))
        markChanged()
    }

    /**
     * The place that the first geo-location found (none when it found nothing) becomes the home:
     * it joins the locations, and geo-location is on, so the home follows the device.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        if (info == null) return
        addLocation(info)
        geoLocationMonitor.setInfo(info)
        // Set directly, without markChanged(), so nothing is saved or dispatched here.
        geoLocationEnabled = true
    }

    fun getRecentIds(): List<String> = recentIds

    /**
     * Loading state, so nothing is marked changed and nothing is written back.
     */
    internal fun readProperties(home: String?, selected: String?, geoLocation: Boolean, recent: List<String>) {
        fixedHome = home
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
        // Invalidating before validating makes doApply() run now even when nothing was pending.
        applyAction.invalidate()
        applyAction.validate()
    }

    private fun doApply() {
        if (isChanged) {
            isChanged = false
            repository.save()
        }
        // Dispatched even when nothing needs saving, so a bare invalidate() still tells listeners.
        onChange.dispatch(Event("change"))
    }

    private fun markChanged() {
        isChanged = true
        invalidate()
    }

    private fun addRecent(id: String) {
        // Moves an id already in the list to the front rather than duplicating it. Most recent
        // comes first.
        recentIds.remove(id)
        recentIds.add(0, id)
    }

    companion object {
        /**
         * The last fallback of resolveHomeId(), used when no home is fixed and geo-location gives
         * none.
         */
        const val DEFAULT_HOME_ID = "gn:2640729"
    }
}
