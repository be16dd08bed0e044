package units

/**
 * A unit system: a preset ("metric", "us" or "uk") and the unit it gives each quantity. Values
 * are kept in metric units (°C, m/s, hPa, m) and converted when shown.
 */
class SettingsValues(private val preset: String) {
    /**
     * An unknown preset throws at construction, so getCurrent fails if the stored system id is not
     * in PRESETS.
     */
    private val values: Map<String, String> = PRESETS[preset] ?: throw IllegalArgumentException("Unknown unit system: $preset")

    fun getPreset(): String = preset

    /**
     * NAMES has every preset that PRESETS has, so this does not throw for an instance that was
     * built.
     */
    fun getPresetName(): String = NAMES.getValue(preset)

    /** The unit of a quantity, such as "C" or "mph". */
    fun getValue(key: String): String = values.getValue(key)

    fun isCelsius(): Boolean = getValue(SettingKeys.TEMPERATURE) == "C"

    companion object {
        /**
         * Each preset must give every key in SettingKeys.KEYS, or getValue throws
         * NoSuchElementException for the missing one.
         */
        private val PRESETS = mapOf(
            "metric" to mapOf("temperature" to "C", "wind_speed" to "m/s", "pressure" to "hPa", "pressureLevel" to "sea", "visibility" to "km"),
            "us" to mapOf("temperature" to "F", "wind_speed" to "mph", "pressure" to "inHg", "pressureLevel" to "sea", "visibility" to "mi"),
            "uk" to mapOf("temperature" to "C", "wind_speed" to "mph", "pressure" to "mb", "pressureLevel" to "sea", "visibility" to "mi"),
        )
        private val NAMES = mapOf("metric" to "Metric", "us" to "US", "uk" to "UK")
    }
}
