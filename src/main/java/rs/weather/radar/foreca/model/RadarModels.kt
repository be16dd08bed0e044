package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/** The radar server's access token, valid for [expiresIn] seconds from [timestamp] (ms). */
@Serializable
class AuthenticationData {
    @JvmField
    var accessToken: String? = null
    /**
     * The token expires at timestamp + expiresIn * 1000 ms; 3600 is one hour.
     */
    @JvmField
    var expiresIn = 0
    @JvmField
    var timestamp = 0L
}

/** What the radar server offers: its layers, each with the times (ms) of its frames, oldest first. */
@Serializable
class CapabilitiesData {
    @JvmField
    var layers: List<Layer> = emptyList()

    @Serializable
    class Layer {
        @JvmField
        var id = 0
        @JvmField
        var times: List<Long> = emptyList()
    }

    /** The layer of the id, or null. */
    fun findLayer(id: Int): Layer? = layers.firstOrNull { it.id == id }
}
