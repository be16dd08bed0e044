package yo.lib.mp.model.landscape

import kotlinx.serialization.Serializable

/** The landscape server's showcase: its categories, each with its landscapes. */
@Serializable
class ServerShowcase(val categories: List<Category> = emptyList()) {
    /**
     * A missing "landscapes" or "categories" reads as an empty list, never null.
     */
    @Serializable
    class Category(val landscapes: List<ServerLandscapeInfo> = emptyList())
}
