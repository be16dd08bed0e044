package app.dpi

/** An image in one file, at [path]. */
class PathLocator(private val path: String) : DpiScale {
    fun path(): String = path

    /**
     * Shows the path in logs and while debugging.
     */
    override fun toString(): String = "PathLocator($path)"
}
