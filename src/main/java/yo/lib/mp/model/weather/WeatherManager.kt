package yo.lib.mp.model.weather

import core.AppContext
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * Loads weather from the weather server ([WeatherLoadTask]) and keeps what came in the [cache].
 * Each finished load is told on [onWeatherTaskFinish].
 */
object WeatherManager {
    @JvmField
    val onWeatherTaskFinish = Signal<TaskEvent>()

    /**
     * One cache serves every location and request type.
     */
    private val cache = WeatherCache()

    /** When true, the weather of the first home comes from the default providers. */
    @JvmField
    var firstHomeProviderIsDefault = false

    /** The providers the server used for the first home, kept for its weather; null until then. */
    @JvmStatic
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        /**
         * Set only by createFirstHomeWeatherProviders.
         */
        private set

    /** The providers that requests use, by request; set by [apply]. */
    private val providerIds = HashMap<String, String?>()

    @JvmStatic
    fun getCache(): WeatherCache = cache

    /** The weather cache file, in the app's files folder. */
    @JvmStatic
    fun getCachePath(): String = AppContext.get().context.filesDir.path + "/weather_cache.json"

    @JvmStatic
    fun createFirstHomeWeatherProviders(homeId: String): FirstHomeWeatherProviders? {
        val providers = FirstHomeWeatherProviders(homeId)
        firstHomeWeatherProviders = providers
        return providers
    }

    /** The provider a request uses when none is chosen, as the remote config gives it, or null. */
    @JvmStatic
    fun getDefaultProviderId(tag: String): String? =
        YoModel.remoteConfig.getString("default_weather_provider_$tag")

    /** The provider the next requests of this kind use, or null for the server's choice. */
    @JvmStatic
    fun getProviderId(tag: String): String? = providerIds[tag]

    /** Makes the first home's providers the ones that requests use, unless the default is asked. */
    @JvmStatic
    fun apply() {
        // Cleared first, so that after a switch to the defaults no earlier provider stays.
        providerIds.clear()
        val providers = firstHomeWeatherProviders
        // Providers filled in later take effect only when apply runs again.
        if (providers != null && !firstHomeProviderIsDefault) providerIds.putAll(providers.providerIds)
    }

    /** Starts a load; its result is cached when it succeeds. */
    @JvmStatic
    fun load(request: WeatherRequest): WeatherLoadTask {
        val task = WeatherLoadTask(request)
        task.onFinishSignal.add { e ->
            val json = task.json
            // Only successful loads with JSON are cached, and the whole cache is saved to its file
            // each time.
            if (task.isSuccess && json != null) {
                cache.put(request.locationId, request.requestId, json)
                cache.save(getCachePath())
            }
            // Listeners are told of failed loads too.
            onWeatherTaskFinish.dispatch(e)
        }
        task.start()
        return task
    }

    /** The name to show for a weather provider. */
    @JvmStatic
    fun getProviderName(requestType: String, providerId: String?): String = providerId ?: "default"

    @JvmStatic
    fun getShortProviderName(providerId: String): String = getProviderName(WeatherRequest.CURRENT, providerId)
}
