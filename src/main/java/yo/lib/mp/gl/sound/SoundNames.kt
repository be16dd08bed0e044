package yo.lib.mp.gl.sound

/** Formats the values that names and reports are made of. */
object SoundNames {
    /** "true" or "false". */
    @JvmStatic
    fun format(value: Boolean): String = value.toString()

    /** A sound's number in its name, two digits: 1 gives "01". */
    @JvmStatic
    fun formatIndex(index: Int): String = String.format(java.util.Locale.US, "%02d", index)
}
