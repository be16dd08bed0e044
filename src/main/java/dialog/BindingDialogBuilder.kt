package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.event.Signal

/**
 * Builds the dialog that asks where to show a landscape: one choice of [items], then OK; the choice
 * made before ([selectedIndex]) is checked when [isChecked].
 */
class BindingDialogBuilder {
    var title = ""
    var isChecked = false
    var selectedIndex = -1
    var items: Array<CharSequence> = emptyArray()
    val okSignal = Signal<Any?>()
    val dismissSignal = Signal<Any?>()
    val itemSelectedSignal = Signal<Int>()

    fun build(activity: Activity): AlertDialog {
        val adapter = BindingItemsAdapter(activity, items)
        // The adapter and the dialog get the same index; -1 checks nothing.
        adapter.setSelectedIndex(if (isChecked) selectedIndex else -1)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(adapter, if (isChecked) selectedIndex else -1) { _, which -> itemSelectedSignal.dispatch(which) }
            .setPositiveButton(android.R.string.ok) { _, _ -> okSignal.dispatch(null) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Fires after OK, Cancel or back alike.
        dialog.setOnDismissListener { dismissSignal.dispatch(null) }
        return dialog
    }
}
