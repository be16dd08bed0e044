package options

import yo.lib.mp.model.options.Options

/**
 * The app's options, kept as JSON in the file at [path]: the sections of [Options], with the
 * ongoing notification and the live wallpaper.
 */
class YoOptions(path: String) : Options(path) {
    init {
        // Both sections are singletons, so every YoOptions adds the same two objects to its
        // general section.
        general.addChild(OngoingNotificationOptions)
        general.addChild(WallpaperOptions)
    }

    /** Tells the listeners to read the options again. */
    fun refresh() {
        onChange.dispatch(null)
    }
}
