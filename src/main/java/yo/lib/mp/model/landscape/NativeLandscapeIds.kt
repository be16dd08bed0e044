package yo.lib.mp.model.landscape

import app.landscape.airport.AirportLandscape
import app.landscape.SeasonLandscape
import app.village.VillageLandscape
import ocean.OceanLandscape
import town.TownLandscape
import winter.scenery.WinterLandscape
import yo.lib.mp.gl.landscape.core.LandscapeInfo

/** The landscapes that ship with the app: each one's definition by its id. */
object NativeLandscapeIds {
    /**
     * associateBy keeps the last definition for a repeated id. ids keeps this list's order.
     */
    private val definitions = listOf(VillageLandscape.info, OceanLandscape.getDefinition(), AirportLandscape.info, SeasonLandscape.info, WinterLandscape.info, TownLandscape.info).associateBy { it.id }

    val ids: Set<String> get() = definitions.keys

    /**
     * Null for any id not in the list, such as a remote or local one.
     */
    fun findDefinition(id: String): LandscapeInfo? = definitions[id]

    /** The last part of the id, the name of the landscape's asset folder ("village"). */
    fun findShortId(id: String): String = id.substringAfterLast('.')
}
