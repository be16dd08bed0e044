package app.dpi

/** An image with a file for the screen's density and a file to fall back on. */
abstract class DpiScaleBase : DpiScale {
    /**
     * The density's own file; secondaryPath() is the one to fall back on.
     */
    abstract fun primaryPath(): String

    abstract fun secondaryPath(): String
}
