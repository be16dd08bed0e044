package cardmenu

import android.app.AlertDialog
import android.content.Context
import ui.ToolbarAction
import yo.app.R

/** The landscape card's menu: the icons of its items, the dialog of a choice of actions. */
object CardMenuHelper {
    /** A dialog of the actions' labels; a tap gives the action's id. */
    fun createOptionsDialog(context: Context, options: Array<ToolbarAction>, onSelected: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(context).setItems(options.map { it.label }.toTypedArray()) { _, which -> onSelected(options[which].id) }.create()

    /**
     * Ids 1 and 16 share an icon, as do 1048576 and 16777216. Any other id, even an unknown one,
     * gets the cut-sky icon; it never throws.
     */
    fun getIconId(id: Int): Int = when (id) {
        1, 16 -> R.drawable.ic_menu_share
        2 -> R.drawable.ic_menu_surprise
        4096 -> R.drawable.ic_menu_delete
        65536 -> R.drawable.ic_menu_edit
        1048576, 16777216 -> R.drawable.ic_menu_erase_sky
        else -> R.drawable.ic_menu_cut_sky
    }
}
