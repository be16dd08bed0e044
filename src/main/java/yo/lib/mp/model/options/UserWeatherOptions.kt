/*
 * Holds the report button's visibility as a BooleanOption child of the "userWeather" node, shown
 * by default.
 */
package yo.lib.mp.model.options

/** Weather that users report. */
object UserWeatherOptions : OptionsNode("userWeather") {
    @JvmField
    val reportButton = BooleanOption("reportButton", true)

    init {
        addChild(reportButton)
    }

    @JvmStatic
    fun isReportButtonVisibleForButton(): Boolean = reportButton.isEnabled
}
