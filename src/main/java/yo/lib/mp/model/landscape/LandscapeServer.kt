package yo.lib.mp.model.landscape

import core.AppContext
import java.io.File
import yo.lib.mp.model.server.YoServer

/** Where the landscape server keeps a remote landscape's files. */
object LandscapeServer {
    /** The short id of a remote landscape id. */
    @JvmStatic
    fun parseShortId(id: String): String {
        // Throws IllegalArgumentException for a native or local id. Every folder and URL built
        // from an id here needs a remote one.
        require(LandscapeInfo.isRemote(id)) { "Not a remote landscape: $id" }
        // Everything after the first ':', so "remote:a:b" gives "a:b".
        return id.substringAfter(':')
    }

    /** The folder that holds one folder of files per downloaded remote landscape, by short id. */
    @JvmStatic
    fun getCachePath(): String = AppContext.get().context.cacheDir.path + "/landscapes"

    /** The id of the remote landscape with this short id. */
    @JvmStatic
    fun resolvePhotoLandscapeUrl(shortId: String): String = LandscapeInfo.remoteId(shortId)

    /** The URL of a file of a remote landscape, by its short id. */
    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = YoServer.landscapeUrl + "l/" + shortId + "/" + fileName

    /** The URL of a file of a remote landscape, by the landscape's id. */
    @JvmStatic
    fun createFileDownloadUri(id: String, fileName: String): String = resolvePhotoFileUrl(parseShortId(id), fileName)

    /** The folder that holds the downloaded files of a remote landscape. */
    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(id: String): File = File(getCachePath(), parseShortId(id))
}
