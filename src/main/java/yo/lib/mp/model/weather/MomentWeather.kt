package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import time.TimeUtils
import yo.lib.mp.model.weather.part.Pressure
import yo.lib.mp.model.weather.part.Sky
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.UvIndex
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoNumber

/**
 * The weather at one moment, as the weather server gives it: temperatures in °C, pressure in hPa,
 * humidity in %, visibility in m, wind in m/s. [have] is false while there is none.
 */
class MomentWeather {
    /**
     * Set only by readJson.
     */
    @JvmField
    var have = false
    @JvmField
    var error: RsError? = null
    @JvmField
    var providerId: String? = null
    @JvmField
    val updateTime = YoDate()
    /** GMT after which the weather is out of date, 0 for never. */
    @JvmField
    var expirationTime = 0L
    /** Whether this is forecast weather standing in for missing current weather. */
    var isSubstituted = false
    /** Told when the moment model has read the weather again. */
    @JvmField
    val onChange = Signal<Any?>()
    /** The current weather that substituted weather stands in for; this weather itself otherwise. */
    @JvmField
    var originalWeather: MomentWeather = this
    /** Where the weather comes from: "current" or "forecast". */
    @JvmField
    var source: String? = null
    @JvmField
    val temperature = YoNumber()
    @JvmField
    val feelsLike = YoNumber()
    @JvmField
    val dewPoint = YoNumber()
    @JvmField
    val humidity = YoNumber()
    @JvmField
    val visibility = YoNumber()
    @JvmField
    val ultraVioletIndex = UvIndex()
    @JvmField
    val pressure = Pressure()
    @JvmField
    val wind = Wind()
    @JvmField
    val sky = Sky()
    @JvmField
    val link = WeatherLink()
    @JvmField
    val water = Water()

    /**
     * Zero never expires. Otherwise the weather expires strictly after that GMT.
     */
    val isExpired: Boolean get() = expirationTime != 0L && TimeUtils.now() > expirationTime

    /** The JSON this weather was read from. */
    var json: JsonObject? = null
        private set

    fun readJson(json: JsonObject?) {
        // The JSON is kept so that setContent can copy by reading it again.
        this.json = json
        // A null json still passes null to every part, and have becomes false.
        have = json != null
        providerId = JsonUtil.getString(json, "providerId")
        updateTime.value = TimeUtils.parseTime(JsonUtil.getString(json, "updateTime"))
        expirationTime = TimeUtils.parseTime(JsonUtil.getString(json, "expirationTime"))
        temperature.readJson(json?.get("temperature"))
        feelsLike.readJson(json?.get("feelsLike"))
        dewPoint.readJson(json?.get("dewPoint"))
        humidity.readJson(json?.get("humidity"))
        visibility.readJson(json?.get("visibility"))
        ultraVioletIndex.readJson(json?.get("uv"))
        pressure.readJson(json?.get("pressure"))
        wind.readJson(JsonUtil.getObject(json, "wind"))
        sky.readJson(JsonUtil.getObject(json, "sky"))
        link.readJson(JsonUtil.getObject(json, "link"))
        // The water temperature comes from the top-level "waterTemperature" key.
        water.swimmingTemperature.readJson(json?.get("waterTemperature"))
    }

    /** Copies another moment's weather, through its JSON. */
    fun setContent(other: MomentWeather) {
        // Only the fields in the JSON, plus source, error and isSubstituted, are copied.
        // originalWeather and onChange stay this object's own.
        readJson(other.json)
        source = other.source
        error = other.error
        isSubstituted = other.isSubstituted
    }

    class Water {
        @JvmField
        val swimmingTemperature = YoNumber()
    }

    /**
     * Shows the temperature and the clouds only.
     */
    override fun toString(): String = if (!have) "no weather" else "temperature=$temperature, sky=${sky.clouds.value}"
}
