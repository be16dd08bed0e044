package app.settings

import rs.lib.mp.task.ManualTask
import time.TimeUtils

/**
 * What a window does once it has started: loads the weather of its location when none was
 * downloaded yet, and finishes when that load does.
 */
class StartupTask(private val window: BaseWindow) : ManualTask() {
    override fun doStart() {
        val weather = window.model().location().weather
        // The load is skipped only when both the current weather and the long-term forecast have
        // been downloaded.
        if (!TimeUtils.isUnset(weather.current.downloadGmt) && !TimeUtils.isUnset(weather.forecast.downloadLongtermGmt)) {
            done()
            return
        }
        weather.loadWeather(false)
        val task = weather.getWeatherTask()
        // No weather task after loadWeather means nothing is loading, so the task finishes at
        // once.
        if (task == null) {
            done()
            return
        }
        task.onFinishSignal.add {
            // The task may already have finished by another path, so this guards against finishing
            // twice.
            if (!isFinished) done()
        }
    }
}
