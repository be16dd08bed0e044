package yo.lib.mp.model.weather.part

/** The sky in words, as the weather provider put it. */
class SkyDescription {
    @JvmField
    var text: String? = null

    /**
     * Null is the only "not provided"; formatDescription then names the clouds.
     */
    fun have(): Boolean = text != null
}
