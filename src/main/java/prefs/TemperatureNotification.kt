package prefs

import options.OngoingNotificationOptions

/** The temperature shown in the status bar by the ongoing notification. */
object TemperatureNotification {
    /** Its settings: the ongoing notification's options. */
    @JvmField
    val settings = OngoingNotificationOptions

    /** The status bar shows a notification's icon on every Android version the app runs on. */
    @JvmStatic
    fun isAvailable(): Boolean = true
}
