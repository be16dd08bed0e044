package weather

import locale.FeatureFlags

/**
 * How the stage's controls show weather values and the error markers that the server puts in
 * their place: a known marker ("notProvided", "notAvailable") hides the value's line, any other
 * is shown after the value's title.
 */
class WeatherUi {
    /**
     * Only the exact marker strings are hidden; any other error goes through formatWithError.
     */
    fun isKnownError(error: String): Boolean = error in HIDDEN_ERRORS

    /** "Wind: error text". */
    fun formatWithError(title: String, error: String): String = title + ": " + FeatureFlags.translate(error)

    /**
     * Nothing is held, so there is nothing to release.
     */
    fun detach() {
    }

    private companion object {
        val HIDDEN_ERRORS = setOf("notProvided", "notAvailable")
    }
}
