package yo.tv

import app.util.FeatureCheck
import device.ScreenInfo
import navigation.SettingsIntents
import screen.HostScreen
import yo.lib.mp.model.location.LocationId

/**
 * The main screen on a tablet or a TV: the same window as on a phone, with the TV HUD
 * ([app.tvscreen.TabletTvScreenController]) as its root. Its [router] opens what the HUD's buttons ask for.
 */
class TvFragment : HostScreen() {
    /**
     * One router per fragment; being inner, it reaches this fragment's window.
     */
    val router = Router()

    /**
     * The landscape button: the window's landscape selection opens for the location that shows; it
     * marks that location's landscape, [landscapeId], as the current one, and its pick shows in the window.
     */
    fun selectLandscape(@Suppress("UNUSED_PARAMETER") landscapeId: String) {
        // Nothing happens until the window exists and is preloaded.
        val window = window ?: return
        if (!window.isPreloaded()) return
        // The window's own landscape button action does the choosing.
        window.actions().landscapeButtonClick()
    }

    /** Opens the TV screen's destinations: the locations, home, the settings. */
    inner class Router {
        fun openLocations() {
            openLocationSearch(false)
        }

        /** The window shows the home location again. */
        fun openHome() {
            window?.selectLocation(LocationId.HOME, false)
        }

        /** The settings screen. */
        fun openSettings() {
            startActivity(SettingsIntents.createIntent(null))
        }
    }

    companion object {
        /** A tablet (a large screen) or a television: the main screen is the TV screen. */
        @JvmStatic
        fun isWanted(): Boolean = FeatureCheck.isLarge() || ScreenInfo.isTv
    }
}
