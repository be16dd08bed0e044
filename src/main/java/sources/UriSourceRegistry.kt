package sources

/** The content providers that landscapes' photos are taken from, each known by its URI prefix. */
object UriSourceRegistry {
    /** A content provider of photos: its id and URI prefix. */
    class UriSource(private val id: String, val prefix: String) {
        fun id(): String = id
    }

    /**
     * Searched in list order, and the first prefix that the URI starts with wins, so the order
     * matters.
     */
    private val sources = ArrayList<UriSource>()

    /** The source of the content URI, or null for one that is not known. */
    fun findSource(uri: String): UriSource? = sources.firstOrNull { uri.startsWith(it.prefix) }
}
