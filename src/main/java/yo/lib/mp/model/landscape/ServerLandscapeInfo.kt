package yo.lib.mp.model.landscape

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the landscape server tells of a remote landscape: JSON {"id": ..., "likes": n}. */
@Serializable
class ServerLandscapeInfo {
    private var id: String? = null
    @SerialName("likes")
    private var likesCount = 0

    fun getId(): String? = id

    fun getLikesCount(): Int = likesCount

    fun setLikesCount(value: Int) {
        likesCount = value
    }
}
