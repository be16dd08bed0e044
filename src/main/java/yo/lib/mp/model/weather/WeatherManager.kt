package yo.lib.mp.model.weather

import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent

/**
 * Loads weather from the weather server ([WeatherLoadTask]) and keeps what came in the [cache].
 * Each finished load is told on [onWeatherTaskFinish].
 */
object WeatherManager {
    @JvmField
    val onWeatherTaskFinish = Signal<TaskEvent>()

    private val cache = WeatherCache()

    @JvmStatic
    fun getCache(): WeatherCache = cache

    /** Starts a load; its result is cached when it succeeds. */
    @JvmStatic
    fun load(request: WeatherRequest): WeatherLoadTask {
        val task = WeatherLoadTask(request)
        task.onFinishSignal.add { e ->
            val json = task.json
            if (task.isSuccess && json != null) cache.put(request.locationId, request.requestType, json)
            onWeatherTaskFinish.dispatch(e)
        }
        task.start()
        return task
    }

    /** The name to show for a weather provider. */
    @JvmStatic
    fun getProviderName(requestType: String, providerId: String?): String = providerId ?: "default"
}
