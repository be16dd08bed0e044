package yo.lib.mp.model.yodata

/** A weather text value, null while not provided. */
class YoString {
    var value: String? = null

    /**
     * Null is the only "not provided"; an empty text counts as had.
     */
    fun have(): Boolean = value != null
}
