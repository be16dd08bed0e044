package catalog

/**
 * A category of the landscape catalog: its landscapes, and how its rows show ([viewType]: a
 * landscape row each, or the random, banner or create row).
 */
class CategoryViewItem(@JvmField val items: List<LandscapeCard>, @JvmField val viewType: Int = VIEW_TYPE_LANDSCAPE) {
    /** Whether the rows load their thumbnails. */
    @JvmField
    var loadThumbnails = true
    @JvmField
    var isNew = false

    companion object {
        /**
         * The landscape row is the default; 5 to 7 are the special rows.
         */
        const val VIEW_TYPE_LANDSCAPE = 0
        const val VIEW_TYPE_RANDOM = 5
        const val VIEW_TYPE_BANNER = 6
        const val VIEW_TYPE_CREATE = 7
    }
}
