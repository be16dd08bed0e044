package units

import java.util.Locale
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.options.UnitSystemOptions

/**
 * The unit system of the values shown, kept in the unit-system options, and the formatting of
 * metric values (°C, m/s, hPa, m) in its units.
 */
object SettingsStore {
    /** Dispatched when the unit system changes. */
    @JvmField
    val unitSystemChange = Signal<Event>()

    @JvmStatic
    fun getCurrent(): SettingsValues = SettingsValues(UnitSystemOptions.systemId)

    /** Makes the unit system the one in use, and saves it with the options. */
    @JvmStatic
    fun save(values: SettingsValues) {
        // When the unit system has not changed, nothing is saved and nothing is dispatched.
        if (UnitSystemOptions.systemId == values.getPreset()) return
        UnitSystemOptions.systemId = values.getPreset()
        // Listeners get a null event and read the new system through getCurrent.
        unitSystemChange.dispatch(null)
    }

    /** A metric value in the unit system's unit, rounded for showing, with the unit's name if asked. */
    @JvmStatic
    fun formatValue(key: String, value: Float, withUnit: Boolean): String {
        // getValue throws for a key outside SettingKeys.KEYS.
        val unit = getCurrent().getValue(key)
        // For example, 20 becomes 68 in F, 10 m/s becomes 22 in mph, and 1013 hPa becomes "29.91"
        // in inHg. Locale.US keeps the decimal point a dot on every device. C, m/s, hPa and mb
        // fall through to the rounded metric value.
        val text = when (unit) {
            "F" -> (value * 9f / 5f + 32f).roundToInt().toString()
            "km/h" -> (value * 3.6f).roundToInt().toString()
            "mph" -> (value * 2.23694f).roundToInt().toString()
            "inHg" -> String.format(Locale.US, "%.2f", value * 0.02953f)
            "km" -> String.format(Locale.US, "%.1f", value / 1000f)
            "mi" -> String.format(Locale.US, "%.1f", value / 1609.34f)
            else -> value.roundToInt().toString()
        }
        // The unit name goes through ValueLocalizer, so "C" shows as °C.
        return if (withUnit) text + " " + ValueLocalizer.localize(unit) else text
    }

    @JvmStatic
    fun getInstance(): SettingsStore = this

    /** Whether formatted temperatures carry the degree sign: they do not, callers add it. */
    fun isDegreeSignIncluded(): Boolean = false
}
