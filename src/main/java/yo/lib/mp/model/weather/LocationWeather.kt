package yo.lib.mp.model.weather

import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import time.TimeUtils

/**
 * The weather of a location: [current] and [forecast]. [loadWeather] takes them from the cache
 * while they are fresh, else loads them; each load started is told on the new-task signal.
 */
class LocationWeather(private val locationId: () -> String?) {
    @JvmField
    val current = CurrentWeather()
    @JvmField
    val forecast = ForecastWeather()
    private val onNewTask = Signal<TaskEvent>()
    private var weatherTask: CompositeTask? = null

    init {
        // current.loadWeather and forecast.loadWeather both run through loadPart with their own
        // request type.
        current.loader = { manual, refresh, background -> loadPart(WeatherRequest.CURRENT, manual, refresh, background) }
        forecast.loader = { manual, refresh, background -> loadPart(WeatherRequest.FORECAST, manual, refresh, background) }
    }

    fun getOnNewTask(): Signal<TaskEvent> = onNewTask

    /** The load running (the current and forecast loads together), or null. */
    fun getWeatherTask(): CompositeTask? = weatherTask?.takeIf { it.isRunning }

    /** Loads the weather; a manual load goes to the server even when the cache is fresh. */
    fun loadWeather(manual: Boolean) {
        // Nothing loads without a location id.
        val id = locationId() ?: return
        val task = CompositeTask()
        load(id, WeatherRequest.CURRENT, manual, CURRENT_MAX_AGE_MS, task)
        load(id, WeatherRequest.FORECAST, manual, FORECAST_MAX_AGE_MS, task)
        // When every part came from the cache, no task is started or announced.
        if (task.children.isEmpty()) return
        task.start()
        // Only the newest load is kept here. An earlier load is not cancelled.
        weatherTask = task
        onNewTask.dispatch(TaskEvent(TaskEvent.LAUNCH, task))
    }

    /** Loads one part, [WeatherRequest.CURRENT] or [WeatherRequest.FORECAST], as [CurrentWeather.loadWeather] tells. */
    private fun loadPart(type: String, manual: Boolean, refresh: Boolean, background: Boolean) {
        val id = locationId() ?: return
        val task = CompositeTask()
        val maxAge = if (type == WeatherRequest.CURRENT) CURRENT_MAX_AGE_MS else FORECAST_MAX_AGE_MS
        // A manual or refresh load skips the cache. The manual flag alone goes on the request.
        load(id, type, manual, maxAge, task, manual || refresh, background)
        if (task.children.isEmpty()) return
        task.start()
        weatherTask = task
        onNewTask.dispatch(TaskEvent(TaskEvent.LAUNCH, task))
    }

    private fun load(id: String, type: String, manual: Boolean, maxAge: Long, parent: CompositeTask, skipCache: Boolean = manual, background: Boolean = false) {
        val cache = WeatherManager.getCache()
        val age = cache.getAge(id, type)
        val cached = cache.get(id, type)
        // The cache is used only for an age in [0, maxAge), where -1 means there is none. A
        // current entry 14 minutes old is applied, and one 15 minutes old is reloaded.
        if (!skipCache && cached != null && age in 0 until maxAge) {
            if (type == WeatherRequest.CURRENT) current.apply(cached) else forecast.apply(cached)
            // The download time becomes the time the cached copy was loaded, which is now minus
            // its age.
            setDownloadGmt(type, TimeUtils.now() - age)
            return
        }
        val task = WeatherManager.load(WeatherRequest(id, type, manual))
        task.onFinishSignal.add {
            val json = task.json
            // The download time moves only when the load succeeds.
            if (json != null) setDownloadGmt(type, TimeUtils.now())
            // A failed background load keeps the weather that shows.
            if (json == null && background) return@add
            if (type == WeatherRequest.CURRENT) {
                // On failure, the task's error must be set, or checkNotNull throws.
                if (json != null) current.apply(json) else current.applyError(checkNotNull(task.error))
            } else {
                if (json != null) forecast.apply(json) else forecast.applyError(checkNotNull(task.error))
            }
        }
        parent.add(task, true)
    }

    private fun setDownloadGmt(type: String, gmt: Long) {
        // The forecast's time goes to downloadLongtermGmt.
        if (type == WeatherRequest.CURRENT) current.downloadGmt = gmt else forecast.downloadLongtermGmt = gmt
    }

    companion object {
        /**
         * 15 minutes, which is 900,000 ms.
         */
        const val CURRENT_MAX_AGE_MS = 15 * 60 * 1000L
        /**
         * One hour, which is 3,600,000 ms.
         */
        const val FORECAST_MAX_AGE_MS = 60 * 60 * 1000L
    }
}
