package card

import locale.FeatureFlags

/**
 * The items of a landscape card's menu, by id: which are on. The toolbar shows the actions among
 * them, the others go to the overflow.
 */
class MenuFlags(val isEnabled: Boolean) {
    /** An item of the menu. */
    class Item(val id: Int, val title: String, val isAction: Boolean)

    /**
     * Keeps the order ids were first set in. Setting an id twice adds no duplicate.
     */
    private val ids = LinkedHashSet<Int>()

    operator fun set(id: Int, value: Boolean) {
        if (value) ids.add(id) else ids.remove(id)
    }

    fun set(id: Int) = set(id, true)

    /**
     * Ids 16 and 2 are the toolbar actions. title throws for an id it does not know, so set only
     * ids listed there.
     */
    fun getItems(): List<Item> = ids.map { Item(it, title(it), it == 16 || it == 2) }

    companion object {
        fun title(id: Int): String = FeatureFlags.translate(
            when (id) {
                1 -> "Share landscape"
                2 -> "Surprise"
                16 -> "Share"
                4096 -> "Delete"
                65536 -> "Edit"
                1048576 -> "Erase sky"
                16777216 -> "Erase sky automatically"
                268435456 -> "Cut the sky"
                else -> throw IllegalArgumentException("Unknown menu item $id")
            }
        )
    }
}
