package rs.lib.mp.pixi

/** The scales of the dpi ids 0 to 4 (mdpi to xxxhdpi, as [UiDpi] names them). */
object DpiUtil {
    /**
     * Indexed by dpi id: id 1 is 1.5 times the scale of id 0.
     */
    private val SCALES = floatArrayOf(1f, 1.5f, 2f, 3f, 4f)

    /** The scale of the dpi id; NaN for an id outside 0 to 4. */
    fun dpiIdToScale(dpiId: Int): Float = SCALES.getOrElse(dpiId) { Float.NaN }
}
