package device

import core.AppContext

/** The device's screen as the UI's art is chosen for it. */
object DeviceProfile {
    /** The index in UiDpi's ids of the density nearest above the screen's, at most the last. */
    @JvmStatic
    fun dpiIndex(): Int {
        val density = AppContext.get().context.resources.displayMetrics.density
        return when {
            // The bounds are inclusive: 1.5 gives 1, 2.625 gives 3, and anything over 3 gives 4.
            density <= 1f -> 0
            density <= 1.5f -> 1
            density <= 2f -> 2
            density <= 3f -> 3
            else -> 4
        }
    }
}
