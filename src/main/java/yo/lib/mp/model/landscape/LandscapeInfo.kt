package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal

/**
 * A landscape the app knows, by id: a native one ("com.<vendor>.<name>"), one from the landscape
 * server ("remote:<short id>"), a local file ("file://" or a path) or a content URL.
 */
class LandscapeInfo(val id: String) {
    val onChange = Signal<Any?>()

    /** What the landscape's manifest says; its version is 1 until one is read. */
    val manifest = Manifest()

    /** The user's choices for the landscape's properties (its manifest's propertiesUi), or null. */
    var customJson: JsonObject? = null

    /** Whether a newer version waits on the server. */
    var redownloadPending = false

    private var serverInfo: ServerLandscapeInfo? = null

    /** What the landscape server tells of a remote landscape, or null. */
    fun getServerInfo(): ServerLandscapeInfo? = serverInfo

    fun setServerInfo(value: ServerLandscapeInfo?) {
        serverInfo = value
    }

    /** The file of a local landscape, or null for any other. */
    val localPath: String?
        get() = if (isLocal(id)) id.removePrefix("file://") else null

    /** Tells the listeners of a change. */
    fun apply() {
        onChange.dispatch(null)
    }

    class Manifest {
        var version = 1
    }

    companion object {
        private const val REMOTE_PREFIX = "remote:"

        @JvmStatic
        fun isNative(id: String?): Boolean = id != null && id.startsWith("com.")

        @JvmStatic
        fun isRemote(id: String?): Boolean = id != null && id.startsWith(REMOTE_PREFIX)

        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && (id.startsWith("file://") || id.startsWith("/"))

        @JvmStatic
        fun remoteId(shortId: String): String = REMOTE_PREFIX + shortId
    }
}
