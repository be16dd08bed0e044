package yo.lib.mp.model.landscape

import yo.lib.mp.model.server.YoServer

/** Where the landscape server keeps a remote landscape's files. */
object LandscapeServer {
    /** The short id of a remote landscape id. */
    @JvmStatic
    fun parseShortId(id: String): String {
        require(LandscapeInfo.isRemote(id)) { "Not a remote landscape: $id" }
        return id.substringAfter(':')
    }

    /** The URL of a file of a remote landscape, by its short id. */
    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String = YoServer.landscapeUrl + "l/" + shortId + "/" + fileName
}
