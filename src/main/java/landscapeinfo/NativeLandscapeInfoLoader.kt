package landscapeinfo

import yo.lib.mp.model.landscape.LandscapeConstantKt
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** Puts the infos of the landscapes that ship with the app in the collection: the default one. */
class NativeLandscapeInfoLoader {
    companion object {
        fun load() {
            val id = LandscapeConstantKt.ID_LANDSCAPE_DEFAULT
            if (LandscapeInfoCollection.getOrNull(id) == null) LandscapeInfoCollection.put(LandscapeInfo(id))
        }
    }
}
