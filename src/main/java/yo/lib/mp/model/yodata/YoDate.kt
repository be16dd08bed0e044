package yo.lib.mp.model.yodata

/** A GMT time in ms, 0 while not provided. */
class YoDate {
    var value = 0L

    /**
     * 0 is the unset mark, so a time of exactly 0 ms also reads as not provided.
     */
    fun isProvided(): Boolean = value != 0L
}
