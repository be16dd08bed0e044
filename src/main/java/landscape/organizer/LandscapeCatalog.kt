package landscape.organizer

import app.list.LandscapeCardFactory
import catalog.CategoryViewItem
import catalog.LandscapeCard
import locale.FeatureFlags
import yo.lib.mp.model.landscape.LandscapeConstantKt
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.ServerShowcase
import yo.lib.mp.model.server.YoServer

/**
 * The landscape catalog: the random landscape's row, the landscapes that ship with the app, the
 * row that creates a landscape from the user's photo, the user's own landscapes, the ad banner's
 * row for a free licence, then the showcase's categories of remote landscapes. A premium landscape
 * is locked while the licence is free.
 */
object LandscapeCatalog {
    /**
     * Rows keep this order: random, native, create, own, banner, showcase. The selection is marked
     * last, over every row.
     */
    fun build(selectedId: String?, randomId: String, showcase: ServerShowcase?, isFree: Boolean): List<CategoryViewItem> {
        val categories = ArrayList<CategoryViewItem>()
        // The random row shows the thumbnail of the current native landscape but keeps the random
        // id.
        val random = nativeCard(randomId)
        val randomCard = LandscapeCard(LandscapeConstantKt.ID_LANDSCAPE_RANDOM).apply {
            title = FeatureFlags.localize("Random landscape")
            thumbnailUrl = random.thumbnailUrl
            categoryId = "random"
        }
        categories.add(CategoryViewItem(listOf(randomCard), CategoryViewItem.VIEW_TYPE_RANDOM))
        categories.add(CategoryViewItem(NativeLandscapeIds.ids.map { nativeCard(it) }))
        categories.add(CategoryViewItem(emptyList(), CategoryViewItem.VIEW_TYPE_CREATE))
        val own = LandscapeInfoCollection.getLocal()
        // No row is added when the user has no landscapes of their own.
        if (own.isNotEmpty()) categories.add(CategoryViewItem(own.map { LandscapeCardFactory.factory.create("author", it) }))
        if (isFree) categories.add(CategoryViewItem(emptyList(), CategoryViewItem.VIEW_TYPE_BANNER))
        // A null showcase, for example one not loaded yet, leaves out the remote categories.
        for (category in showcase?.categories ?: emptyList()) {
            val cards = category.landscapes.map { server ->
                LandscapeCard(LandscapeInfo.remoteId(checkNotNull(server.getId()))).apply {
                    title = server.getName() ?: ""
                    // The server's path is appended to the landscape URL, and a missing thumbnail
                    // gives an empty URL.
                    thumbnailUrl = server.getThumbnail()?.let { YoServer.landscapeUrl + it } ?: ""
                    isPremium = server.isPremium()
                    isLocked = isPremium && isFree
                }
            }
            categories.add(CategoryViewItem(cards))
        }
        for (category in categories) {
            // Ids are compared exactly. A null selectedId marks nothing, and the random row is
            // marked only for the random id.
            for (card in category.items) card.selected = card.landscapeId == selectedId
        }
        return categories
    }

    private fun nativeCard(id: String): LandscapeCard = LandscapeCard(id).apply {
        title = NativeLandscapeIds.findDefinition(id)?.manifest?.name ?: id
        thumbnailUrl = "file:///android_asset/landscape/" + NativeLandscapeIds.findShortId(id) + "/thumbnail.png"
    }
}
