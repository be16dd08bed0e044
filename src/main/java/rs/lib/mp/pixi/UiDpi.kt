package rs.lib.mp.pixi

/** The screen densities that the UI's art comes for, by dpi index. */
object UiDpi {
    /**
     * Index 0, mdpi, is the least dense, and each later index is a denser screen.
     */
    private val IDS = arrayOf("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    @JvmStatic
    fun ids(): Array<String> = IDS
}
