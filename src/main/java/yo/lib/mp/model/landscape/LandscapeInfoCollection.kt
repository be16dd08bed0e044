package yo.lib.mp.model.landscape

/** The landscapes the app knows, by id. */
object LandscapeInfoCollection {
    /**
     * A LinkedHashMap, so getLocal lists infos in the order their ids were first put. Putting an
     * id again replaces its info and keeps its place.
     */
    private val map = LinkedHashMap<String, LandscapeInfo>()

    @JvmStatic
    fun get(id: String): LandscapeInfo = getOrNull(id) ?: throw IllegalStateException("LandscapeInfo not found, id=$id")

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? = if (id == null) null else map[id]

    @JvmStatic
    fun put(info: LandscapeInfo) {
        map[info.id] = info
    }

    @JvmStatic
    fun remove(id: String) {
        map.remove(id)
    }

    /** The infos of the landscapes of the user's own (local files). */
    @JvmStatic
    fun getLocal(): List<LandscapeInfo> = map.values.filter { LandscapeInfo.isLocal(it.id) }
}
