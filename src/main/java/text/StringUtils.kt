package text

/** Null-safe string comparison and joining. */
object StringUtils {
    /**
     * Two nulls count as equal. Otherwise Kotlin's == calls equals.
     */
    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    /** The parts one after another; a null part is "null". */
    @JvmStatic
    fun concat(vararg parts: String?): String = parts.joinToString("")
}
