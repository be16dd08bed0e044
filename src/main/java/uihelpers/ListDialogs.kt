package uihelpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.ListAdapter

/**
 * This only builds the dialog and the caller shows it; Android closes such a list dialog on a tap.
 */
object ListDialogs {
    /** A dialog of the adapter's rows; a tap gives the row's position. */
    fun create(context: Context, adapter: ListAdapter, onSelected: (DialogInterface, Int) -> Unit): AlertDialog =
        AlertDialog.Builder(context).setAdapter(adapter) { dialog, which -> onSelected(dialog, which) }.create()
}
