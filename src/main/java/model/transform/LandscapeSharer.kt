package model.transform

import catalog.LandscapeCard
import core.AppContext
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Copies a landscape's files (a downloaded remote landscape's, or a local one's) into the user's own
 * landscapes, where it becomes a landscape of the user's own, with its manifest read again.
 */
object LandscapeSharer {
    fun share(card: LandscapeCard, callback: (success: Boolean) -> Unit) {
        val from = card.info?.localPath?.let { File(it) } ?: LandscapeServer.getLandscapeDirForRemoteLandscape(card.landscapeId)
        // Named after the source folder, so sharing the same landscape twice writes over the first
        // copy.
        val to = File(AppContext.get().context.filesDir, "landscapes/" + from.name)
        // A missing source folder or a failed copy reports false and adds no info.
        if (!from.isDirectory || !from.copyRecursively(to, true)) {
            callback(false)
            return
        }
        val info = LandscapeInfo("file://" + to.path)
        // The copy keeps the card's name when the card has info.
        card.info?.let { info.manifest.name = it.manifest.name }
        LandscapeInfoCollection.put(info)
        callback(true)
    }
}
