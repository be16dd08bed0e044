package text

/** A count as a short text: 950, 1.2K, 3.4M. */
object CountFormatter {
    fun format(count: Int): String = when {
        count < 1000 -> count.toString()
        // One decimal, in the default locale's digits: 1234 gives "1.2K".
        count < 1000000 -> String.format("%.1fK", count / 1000f)
        else -> String.format("%.1fM", count / 1000000f)
    }
}
