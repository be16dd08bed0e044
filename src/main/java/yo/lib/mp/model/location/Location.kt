package yo.lib.mp.model.location

import rs.lib.mp.event.Signal
import yo.lib.mp.model.weather.LocationWeather

/**
 * The location the app shows: an id (a place's id or "#home"), the place it stands for, and that
 * place's weather.
 */
class Location(private val manager: LocationManager) {
    val onChange = Signal<Any?>()
    private var id: String? = null
    @JvmField
    val weather = LocationWeather { getResolvedId() }

    fun getLocationManager(): LocationManager = manager

    fun getId(): String? = id

    /** The place's id that [getId] stands for. */
    fun getResolvedId(): String? = manager.resolveId(id)

    fun getInfo(): LocationInfo? = LocationInfoCollection.getOrNull(getResolvedId())

    fun resolveCityInfo(): LocationInfo? = getInfo()

    /** Shows the location with the id, and loads its weather. */
    fun select(id: String) {
        if (this.id == id) return
        this.id = id
        onChange.dispatch(null)
        weather.loadWeather(false)
    }
}
