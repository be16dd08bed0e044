/*
 * Keeps the known places in one shared map keyed by id, in insertion order. get throws where
 * getOrNull returns null, and apply only signals listeners.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.Signal

/** The places the app knows, by id. */
object LocationInfoCollection {
    @JvmField
    val onChange = Signal<Any?>()

    @JvmStatic
    val map = LinkedHashMap<String, LocationInfo>()

    @JvmStatic
    fun get(id: String?): LocationInfo = getOrNull(id) ?: throw IllegalStateException("LocationInfo not found, id=$id")

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? = if (id == null) null else map[id]

    @JvmStatic
    fun put(info: LocationInfo) {
        // An info without an id throws here; an info with an id already present replaces the old
        // one but keeps its place in the order.
        map[checkNotNull(info.id)] = info
    }

    /**
     * A copy, so later puts do not change the returned set.
     */
    @JvmStatic
    fun cloneCollectedIds(): Set<String> = HashSet(map.keys)

    /** Tells the listeners that the collection changed. */
    @JvmStatic
    fun apply() {
        onChange.dispatch(null)
    }
}
