/*
 * Keys of the five quantities with settable units; each is a key of every unit system's preset
 * map.
 */
package units

/** The quantities whose units can be set. */
object SettingKeys {
    const val TEMPERATURE = "temperature"
    const val WIND_SPEED = "wind_speed"
    const val PRESSURE = "pressure"
    const val PRESSURE_LEVEL = "pressureLevel"
    const val VISIBILITY = "visibility"

    @JvmField
    val KEYS = arrayOf(TEMPERATURE, WIND_SPEED, PRESSURE, PRESSURE_LEVEL, VISIBILITY)
}
