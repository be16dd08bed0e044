/*
 * Builds a single-line text dialog. OK sends the typed text to onOk, while the Cancel button or a
 * dismissal sends the dialog to onCancel.
 */
package input

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.widget.EditText

/** A dialog that asks for a line of text: [onOk] gets it, [onCancel] tells that none was given. */
class TextInputDialog(private val activity: Activity) {
    /**
     * Both callbacks must be set before the user answers, or reading the lateinit property throws.
     */
    lateinit var onOk: (String) -> Unit
    lateinit var onCancel: (DialogInterface) -> Unit

    fun create(title: String, hint: String, initialValue: String, maxLength: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        // The filter is set before setText, so it also cuts an initial value that is longer than
        // maxLength.
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.setText(initialValue)
        input.setSingleLine()
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> onCancel(dialog) }
            .setOnCancelListener { onCancel(it) }
            .create()
    }
}
