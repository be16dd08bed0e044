package units

import locale.FeatureFlags

/** Unit names as shown to the user. */
object ValueLocalizer {
    /**
     * Units without a symbol here, such as "mph", go to translate as they are.
     */
    private val SYMBOLS = mapOf("C" to "°C", "F" to "°F", "sea" to "sea level")

    @JvmStatic
    fun localize(value: String): String = FeatureFlags.translate(SYMBOLS[value] ?: value)
}
