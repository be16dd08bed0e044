package app.list

import android.net.Uri
import catalog.LandscapeCard
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

/** Makes the card of a landscape of the user's own ("author"), or of another type, from its info. */
class LandscapeCardFactory {
    fun create(type: String, info: LandscapeInfo): LandscapeCard = LandscapeCard(info.id).also {
        it.type = type
        it.info = info
        // Empty title when the manifest has no name.
        it.title = info.manifest.name ?: ""
        // Without a local path there is no thumbnail; otherwise it is a file URI of photo.jpg in
        // that folder.
        info.localPath?.let { path -> it.thumbnailUrl = Uri.fromFile(File(path, "photo.jpg")).toString() }
    }

    companion object {
        @JvmField
        val factory = LandscapeCardFactory()
    }
}
