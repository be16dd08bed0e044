package navigation

import android.content.Intent
import core.AppContext
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/** Intents of the settings screens. */
object SettingsIntents {
    /** The weather settings, opened at [section], or at their start for null. */
    @JvmStatic
    fun createIntent(section: String?): Intent {
        val intent = Intent(AppContext.get().context, CurrentWeatherSettingsActivity::class.java)
        // A null section adds no extra, so the screen opens at its start.
        if (section != null) intent.putExtra(CurrentWeatherSettingsActivity.EXTRA_SECTION, section)
        return intent
    }
}
