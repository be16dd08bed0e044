package device

import android.content.res.Configuration
import core.AppContext

/**
 * Reads the current resources on every call; width and height follow the orientation.
 */
object ScreenInfo {
    /** Whether the device is a television: the configuration's UI mode. */
    val isTv: Boolean
        get() = (AppContext.get().context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    /** The screen's width in pixels. */
    fun width(): Int = AppContext.get().context.resources.displayMetrics.widthPixels

    /** The screen's height in pixels. */
    fun height(): Int = AppContext.get().context.resources.displayMetrics.heightPixels
}
