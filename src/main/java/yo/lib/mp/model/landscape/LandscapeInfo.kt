package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

/**
 * A landscape the app knows, by id: a native one ("com.<vendor>.<name>"), one from the landscape
 * server ("remote:<short id>"), a local file ("file://" or a path) or a content URL.
 */
class LandscapeInfo(val id: String) {
    /**
     * Dispatched by apply, with the LandscapeInfoDelta marked since the last apply.
     */
    val onChange = Signal<Any?>()

    /** What the landscape's manifest says; its version is 1 until one is read. */
    val manifest = Manifest()

    /** Whether [manifest] was read (LandscapeManifestLoadTask); until then it is empty. */
    var hasManifest = false

    /** The view the landscape opens with. */
    val defaultView: LandscapeViewInfo
        get() = manifest.defaultViewInfo

    /** The user's choices for the landscape's properties (its manifest's propertiesUi), or null. */
    var customJson: JsonObject? = null

    /** Whether a newer version waits on the server. */
    var redownloadPending = false

    private var serverInfo: ServerLandscapeInfo? = null
    private var liked = false
    /**
     * Null while nothing is marked. It is made on the first change and taken by apply.
     */
    private var delta: LandscapeInfoDelta? = null

    /** What the landscape server tells of a remote landscape, or null. */
    fun getServerInfo(): ServerLandscapeInfo? = serverInfo

    fun setServerInfo(value: ServerLandscapeInfo?) {
        serverInfo = value
    }

    /** The file of a local landscape, or null for any other. */
    val localPath: String?
        get() = if (isLocal(id)) id.removePrefix("file://") else null

    /** Whether this installation likes the landscape, as the landscape server was told. */
    fun isLiked(): Boolean = liked

    /**
     * Changes only the local flag: no delta is marked and nothing is dispatched.
     */
    fun like() {
        liked = true
    }

    fun disLike() {
        liked = false
    }

    private var openCount = 0

    /** How many times the landscape was opened in the app. */
    val openCounter: Int
        get() = openCount

    fun setOpenCounter(value: Int) {
        // Setting the same count marks nothing.
        if (openCount == value) return
        openCount = value
        // Keeps a delta that is already pending, so an earlier invalidateAll still holds.
        // Listeners hear of it only on apply.
        if (delta == null) delta = LandscapeInfoDelta()
    }

    /**
     * An entry is made on first request, for any orientation number asked.
     */
    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /** The user's own framing of the landscape in a stage orientation (1 portrait, 2 landscape). */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo() }

    /** A framing: the content's scale, then its x and y offsets, or null for the landscape's own. */
    class OrientationInfo {
        /**
         * Three values (scale, x offset, y offset), or null for the landscape's own framing.
         */
        var transform: FloatArray? = null
    }

    /** Marks all of the info changed, for the next [apply]. */
    fun invalidateAll() {
        // Replaces any pending delta with one marked all.
        delta = LandscapeInfoDelta().apply { all = true }
    }

    /** Tells the listeners of a change, with the [LandscapeInfoDelta] marked since the last one. */
    fun apply() {
        // Always dispatches, with an empty delta when nothing was marked.
        val delta = delta ?: LandscapeInfoDelta()
        // Cleared before dispatching, so changes a listener makes start a new delta.
        this.delta = null
        onChange.dispatch(delta)
    }

    class Manifest {
        var version = 1
        var name: String? = null

        /** The landscape's views by id ([LandscapeViewInfo.ID_DAY], night...); the first is the default. */
        val views = LinkedHashMap<String, LandscapeViewInfo>()

        /** The switches of the landscape's properties, or null. */
        var propertiesUi: LandscapePropertiesUi? = null

        /** The surprises that the landscape can show, or null. */
        var surpriseMenuUi: LandscapeSurpriseMenuUi? = null

        /**
         * With no views, this adds a day view, so reading the default changes views. read adds to
         * views without clearing them. A view read later under the same id keeps its place.
         */
        internal val defaultViewInfo: LandscapeViewInfo
            get() = views.values.firstOrNull() ?: LandscapeViewInfo(LandscapeViewInfo.ID_DAY).also { views[it.id] = it }

        /** The default view's manifest: its photo's author, its sky. */
        val defaultView: LandscapeViewManifest
            get() = defaultViewInfo.manifest

        fun hasView(id: String): Boolean = views.containsKey(id)

        /**
         * Reads a manifest's JSON: "version", "name", "views" by id ({"photoAuthor", "photoUrl", "wantSky",
         * "wasSkyAutoMasked", "hudConflictLevel"}), "propertiesUi" (checkBox items: "id", "label", "default") and
         * "surpriseMenuUi" ("label", "emoji").
         */
        fun read(json: JsonObject) {
            // A missing version reads as 1.
            version = JsonUtil.getInt(json, "version", 1)
            name = JsonUtil.getString(json, "name")
            // Without "views" nothing is added, and entries that are not objects are skipped.
            JsonUtil.getObject(json, "views")?.forEach { (id, element) ->
                val view = element as? JsonObject ?: return@forEach
                views[id] = LandscapeViewInfo(id).apply {
                    manifest.photoAuthor = JsonUtil.getString(view, "photoAuthor")
                    manifest.photoUrl = JsonUtil.getString(view, "photoUrl")
                    manifest.wantSky = JsonUtil.getBoolean(view, "wantSky", false)
                    manifest.wasSkyAutoMasked = JsonUtil.getBoolean(view, "wasSkyAutoMasked", false)
                    // -1 when the manifest gives no level.
                    manifest.hudConflictLevel = JsonUtil.getFloat(view, "hudConflictLevel", -1f)
                }
            }
            // A manifest without "propertiesUi" sets it to null. Only items of type "checkBox" are
            // kept.
            propertiesUi = JsonUtil.getArray(json, "propertiesUi")?.let { items ->
                LandscapePropertiesUi().apply {
                    for (item in items.filterIsInstance<JsonObject>()) {
                        if (JsonUtil.getString(item, "type") != "checkBox") continue
                        children.add(LandscapeCheckBox().apply {
                            // A missing id becomes "", and a missing label falls back to the id.
                            id = JsonUtil.getString(item, "id") ?: ""
                            label = JsonUtil.getString(item, "label") ?: id
                            default = JsonUtil.getBoolean(item, "default", false)
                        })
                    }
                }
            }
            // Replaced on every read. Without "surpriseMenuUi" it becomes null. A missing label
            // becomes "", and a missing emoji stays null.
            surpriseMenuUi = JsonUtil.getArray(json, "surpriseMenuUi")?.let { items ->
                LandscapeSurpriseMenuUi().apply {
                    for (item in items.filterIsInstance<JsonObject>()) {
                        children.add(LandscapeSurpriseMenuItem(JsonUtil.getString(item, "label") ?: "", JsonUtil.getString(item, "emoji")))
                    }
                }
            }
        }
    }

    companion object {
        private const val REMOTE_PREFIX = "remote:"

        /**
         * Any id starting with "com." counts as native.
         */
        @JvmStatic
        fun isNative(id: String?): Boolean = id != null && id.startsWith("com.")

        @JvmStatic
        fun isRemote(id: String?): Boolean = id != null && id.startsWith(REMOTE_PREFIX)

        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && (id.startsWith("file://") || id.startsWith("/"))

        /**
         * "abc" gives "remote:abc".
         */
        @JvmStatic
        fun remoteId(shortId: String): String = REMOTE_PREFIX + shortId
    }
}
