package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.task.Task

/**
 * Loads the weather of a [request]: downloads it from the weather server with the provider chosen
 * for the request ([downloadTask]) and finishes with its [json] or its error.
 */
class WeatherLoadTask(val request: WeatherRequest) : Task() {
    var downloadTask: WeatherDownloadTask? = null
        private set

    val json: JsonObject? get() = downloadTask?.json

    override fun doStart() {
        setName(request.toString())
        // The provider is read at the start, so a later WeatherManager.apply() does not change a
        // running load.
        val task = WeatherDownloadTask(request, WeatherManager.getProviderId(request.requestId))
        downloadTask = task
        task.onFinishSignal.add {
            val error = task.error
            // The download's error is passed on unchanged.
            if (error != null) errorFinish(error) else done()
        }
        task.start()
    }

    override fun doCancel() {
        // Cancelling passes on to the download. Before the start there is none, and nothing
        // happens.
        downloadTask?.cancel()
    }
}
