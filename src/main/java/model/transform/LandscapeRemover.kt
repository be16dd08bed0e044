package model.transform

import catalog.LandscapeCard
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** Deletes a landscape of the user's own: its folder and its info. */
object LandscapeRemover {
    fun remove(card: LandscapeCard, callback: (success: Boolean) -> Unit) {
        val path = card.info?.localPath
        // A card with no local path counts as a failure. The info is removed only once the folder
        // is gone.
        val deleted = path != null && File(path).deleteRecursively()
        if (deleted) LandscapeInfoCollection.remove(card.landscapeId)
        callback(deleted)
    }
}
