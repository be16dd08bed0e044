package actions

import catalog.LandscapeCard

/** What follows an edit of a card's landscape. */
object LandscapeCardActions {
    /** Tells the landscape's listeners that all of it changed. */
    fun edit(card: LandscapeCard) {
        // A card with no landscape info has nothing to notify, so the edit is dropped.
        val info = card.info ?: return
        info.invalidateAll()
        info.apply()
    }
}
