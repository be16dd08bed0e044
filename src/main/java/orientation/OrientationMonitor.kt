package orientation

/** Tells whether the device shows the app in portrait orientation. */
abstract class OrientationMonitor {
    /**
     * False covers landscape and any other orientation.
     */
    abstract fun isPortrait(): Boolean
}
