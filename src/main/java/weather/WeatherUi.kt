package weather

/**
 * How the stage's controls show weather values; made on first use by the stage and detached when
 * the stage goes. It holds on to nothing yet.
 */
class WeatherUi {
    fun detach() {
    }
}
