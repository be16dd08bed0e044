package yo.lib.mp.model.location.moment

import locale.FeatureFlags

object MomentModelUtil {
    /** "Day length 8:05", hours and minutes with the sun up at the model's place on its day. */
    @JvmStatic
    fun formatDayLength(model: MomentModel): String {
        val minutes = model.day.getDayLengthMinutes()
        // An unknown place gives "?"; 485 minutes gives "8:05".
        val text = if (minutes < 0) "?" else String.format("%d:%02d", minutes / 60, minutes % 60)
        return FeatureFlags.translate("Day length") + " " + text
    }
}
