package yo.lib.mp.model.landscape

/** One view of a landscape (its photo by day, by night), by id, with what its manifest says. */
class LandscapeViewInfo(val id: String) {
    val manifest = LandscapeViewManifest()

    companion object {
        // The ids of the photo's day and night views.
        const val ID_DAY = "day"
        const val ID_NIGHT = "night"
    }
}

/** A view's manifest: who took its photo and where it is, and its sky. */
class LandscapeViewManifest {
    /**
     * Both stay null until set; null means there is nothing to credit or link.
     */
    var photoAuthor: String? = null
    var photoUrl: String? = null

    /** Whether the photo's sky is to be erased, for the app's sky to show. */
    var wantSky = false

    /** Whether the sky was erased by the automatic sky eraser. */
    var wasSkyAutoMasked = false

    /** The art's y (vector units) above which the HUD is hard to read over the photo; -1 nowhere. */
    var hudConflictLevel = -1f
}
