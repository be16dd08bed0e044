/*
 * True when the configuration's UI mode has its night bits set to yes.
 */
package util

import android.content.res.Configuration

object NightMode {
    @JvmStatic
    fun isNight(configuration: Configuration): Boolean =
        configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
