package yo.lib.mp.model.landscape

/** Where the landscape infos come from; the host gives the loader of the native ones. */
class LandscapeRepository {
    /** Loads the infos of the landscapes that ship with the app into [LandscapeInfoCollection]. */
    @JvmField
    var loadNativeLandscapeInfos: (() -> Unit)? = null

    fun start() {
        // With no loader set by the host, start does nothing and no native infos are loaded.
        loadNativeLandscapeInfos?.invoke()
    }
}
