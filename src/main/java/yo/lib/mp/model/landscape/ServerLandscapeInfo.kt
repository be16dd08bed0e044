package yo.lib.mp.model.landscape

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the landscape server tells of a remote landscape: JSON {"likes": n, ...}. */
@Serializable
class ServerLandscapeInfo {
    @SerialName("likes")
    private var likesCount = 0

    fun getLikesCount(): Int = likesCount

    fun setLikesCount(value: Int) {
        likesCount = value
    }
}
