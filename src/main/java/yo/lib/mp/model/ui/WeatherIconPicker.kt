package yo.lib.mp.model.ui

/** Picks the stage's weather icons; made on first use by the stage and disposed with it. */
class WeatherIconPicker {
    fun dispose() {
    }
}
