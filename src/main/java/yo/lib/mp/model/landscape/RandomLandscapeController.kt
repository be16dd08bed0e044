package yo.lib.mp.model.landscape

/** The landscape a "random landscape" location shows now, and the one it shows next, if chosen. */
class RandomLandscapeController {
    var currentId: String = LandscapeConstantKt.ID_LANDSCAPE_DEFAULT
    var nextId: String? = null

    /** The current pick is seen: the next one, if chosen, becomes current. */
    fun seeCurrent() {
        // With no next pick the current one stays. Clearing nextId makes a second call keep the
        // same pick.
        nextId?.let { currentId = it }
        nextId = null
    }
}
