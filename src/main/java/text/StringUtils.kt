package text

/** Null-safe string comparison. */
object StringUtils {
    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b
}
