package yo.lib.mp.model.location

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.moment.Astro
import yo.lib.mp.model.weather.LocationWeather

/**
 * The location the app shows: an id (a place's id or "#home"), the place it stands for, and that
 * place's weather. Changes are told on [onChange], a DataEvent whose data is the [LocationDelta].
 */
class Location(private val manager: LocationManager) {
    @JvmField
    val onChange = Signal<DataEvent>()
    private var id: String? = null
    @JvmField
    val weather = LocationWeather { getResolvedId() }

    init {
        // Each weather part tells its own change: all and info false, weather the part that
        // changed.
        weather.current.onChange.add { onChange.dispatch(DataEvent("change", LocationDelta(false, weather.current, false))) }
        weather.forecast.onChange.add { onChange.dispatch(DataEvent("change", LocationDelta(false, weather.forecast, false))) }
    }

    fun getLocationManager(): LocationManager = manager

    fun getId(): String? = id

    /** The place's id that [getId] stands for. */
    fun getResolvedId(): String? = manager.resolveId(id)

    fun getInfo(): LocationInfo? = LocationInfoCollection.getOrNull(getResolvedId())

    fun resolveCityInfo(): LocationInfo? = getInfo()

    /** The place's latitude, NaN while it is not known. */
    fun getLatitude(): Float = serverInfo()?.latitude ?: Float.NaN

    fun getLongitude(): Float = serverInfo()?.longitude ?: Float.NaN

    /**
     * serverInfo throws IllegalStateException until the info is read. That becomes null here, so
     * latitude and longitude are NaN.
     */
    private fun serverInfo(): ServerLocationInfo? = try {
        getInfo()?.serverInfo
    } catch (e: IllegalStateException) {
        // the info is not read yet
        null
    }

    /** Whether the sun is down at the place at the GMT time; false while the place is not known. */
    fun isNightAtGmt(gmt: Long): Boolean = Astro.computeSunElevation(gmt, getLatitude(), getLongitude()) < Astro.HORIZON

    /** Makes [landscapeId] the landscape of the location shown, and stores the choice. */
    fun mainSelectLandscape(landscapeId: String) {
        // With no info for the resolved id, the choice is neither set nor stored.
        val info = getInfo() ?: return
        info.setLandscapeId(landscapeId)
        // Runs even when the landscape did not change, so the collection's apply always follows.
        LocationInfoCollection.apply()
    }

    /** Shows the location with the id, and loads its weather. */
    fun select(id: String) {
        // Selecting the shown id again sends no event and loads no weather.
        if (this.id == id) return
        this.id = id
        // all is true and the event goes out before the weather load, so listeners see the new
        // location before any weather of it.
        onChange.dispatch(DataEvent("change", LocationDelta(true, null, false)))
        weather.loadWeather(false)
    }

    /** Shows the location with the id, and loads its weather; then runs the callback. */
    fun select(id: String, callback: Runnable) {
        // The callback runs even when the id was already shown.
        select(id)
        callback.run()
    }
}
