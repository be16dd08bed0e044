package yo.lib.mp.model.landscape

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the landscape server tells of a landscape: JSON {"id", "name", "category", "premium",
 * "thumbnail" (a path on the server), "likes", "downloads"}.
 */
@Serializable
class ServerLandscapeInfo {
    /**
     * A key missing from the JSON keeps these defaults: null, false or 0.
     */
    private var id: String? = null
    private var name: String? = null
    private var premium = false
    private var thumbnail: String? = null
    /**
     * The server's "likes" and "downloads" keys fill these counts.
     */
    @SerialName("likes")
    private var likesCount = 0
    @SerialName("downloads")
    private var downloadsCount = 0

    /** The landscape's short id on the server. */
    fun getId(): String? = id

    fun getName(): String? = name

    fun isPremium(): Boolean = premium

    fun setPremium(value: Boolean) {
        premium = value
    }

    fun getThumbnail(): String? = thumbnail

    fun getLikesCount(): Int = likesCount

    fun setLikesCount(value: Int) {
        likesCount = value
    }

    fun getDownloadsCount(): Int = downloadsCount
}
