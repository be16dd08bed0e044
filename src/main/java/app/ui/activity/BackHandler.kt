package app.ui.activity

/** A fragment that handles the back press itself, and says whether it may be restored. */
interface BackHandler {
    /** True when the press was handled. */
    fun handleBackPress(): Boolean

    fun canRestore(): Boolean
}
