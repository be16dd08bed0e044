package uiutils

import android.view.Menu

/** Gives a card's menu its look: icons only for the toolbar's actions. */
object MenuStyler {
    fun style(menu: Menu) {
        // Every item of the menu loses its condensed title, not only the toolbar actions.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.titleCondensed = ""
        }
    }
}
