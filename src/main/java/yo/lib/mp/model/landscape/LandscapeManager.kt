package yo.lib.mp.model.landscape

import app.host.YoHost
import yo.lib.mp.model.location.LocationInfoCollection

/** Which landscape to show where. */
class LandscapeManager {
    /** Picks the landscapes that a "random landscape" location shows. */
    val randomController = RandomLandscapeController()

    /** The landscape chosen for the location, else the default one. */
    fun resolveLandscapeIdForLocationId(locationId: String?): String =
        LocationInfoCollection.getOrNull(locationId)?.findLandscapeId() ?: LandscapeConstantKt.ID_LANDSCAPE_DEFAULT

    /** The landscape chosen for the place that the location id stands for ("#home" is the host's home), or null. */
    fun findLandscapeIdForLocationId(locationId: String): String? =
        LocationInfoCollection.getOrNull(YoHost.getInstance().model.locationManager.resolveId(locationId))?.findLandscapeId()

    /** The landscape to show for a chosen id: the random pick for "#random", the default one for none. */
    fun resolveLandscapeIdOrNull(id: String?): String? = when (id) {
        // No chosen id means the default landscape. With these branches the result is never null.
        null -> LandscapeConstantKt.ID_LANDSCAPE_DEFAULT
        // "#random" shows the controller's current pick, which seeCurrent moves on to nextId.
        LandscapeConstantKt.ID_LANDSCAPE_RANDOM -> randomController.currentId
        else -> id
    }
}
