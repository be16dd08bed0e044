package t7

/** Formats the values that names and reports are made of. */
object SoundNames {
    /** "true" or "false". */
    @JvmStatic
    fun format(value: Boolean): String = value.toString()
}
