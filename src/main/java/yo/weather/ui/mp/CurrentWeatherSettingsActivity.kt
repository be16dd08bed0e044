/*
 * Builds a plain text page for the selected location, or for the home when none is selected. It
 * lists the provider of the current weather and of the forecast, and the location's weather
 * station when there is one. A section extra narrows the list to the one request it names and
 * drops the station line. The allow_station_settings extra, true when absent, can also drop the
 * station line.
 */
package yo.weather.ui.mp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.host.YoHost
import locale.FeatureFlags
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The weather settings of the selected location, plainly: the providers of its current weather
 * and forecast and, where station settings are allowed, its weather station. A section extra
 * keeps to that request's provider.
 */
class CurrentWeatherSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = FeatureFlags.translate("Weather")
        val locationManager = YoHost.getInstance().getModel().getLocationManager()
        // Without a selected location the page falls back to LocationId.HOME, so it always has an
        // id to resolve.
        val locationId = locationManager.getSelectedId() ?: LocationId.HOME
        val section = intent.getStringExtra(EXTRA_SECTION)
        val lines = ArrayList<String>()
        for ((request, label) in listOf(WeatherRequest.CURRENT to "Current weather", WeatherRequest.FORECAST to "Weather forecast")) {
            // With section equal to WeatherRequest.CURRENT, the forecast pair is skipped; a null
            // section keeps both rows.
            if (section != null && section != request) continue
            lines.add(FeatureFlags.translate(label) + ": " + WeatherManager.getProviderName(request, locationManager.resolveProviderId(locationId, request)))
        }
        // The station comes from the info of the resolved id; missing info or a missing station
        // gives no station line.
        val station = LocationInfoCollection.getOrNull(locationManager.resolveId(locationId))?.getStationInfo()
        if (section == null && station != null && intent.getBooleanExtra("allow_station_settings", true)) {
            lines.add(FeatureFlags.translate("Weather station") + ": " + (station.name ?: station.id))
        }
        val padding = (16 * resources.displayMetrics.density).toInt()
        val view = TextView(this)
        view.setPadding(padding, padding, padding, padding)
        view.text = lines.joinToString("\n")
        setContentView(view)
        setResult(RESULT_OK)
    }

    companion object {
        const val EXTRA_SECTION = "section"
    }
}
