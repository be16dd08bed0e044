/*
 * Lists the choices in single-choice rows and keeps one checked: setSelectedIndex stores the index
 * and redraws the list, and getView checks only the row at that position.
 */
package dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/** The choices of the binding dialog, the selected one checked. */
class BindingItemsAdapter(context: Context, items: Array<CharSequence>) :
    ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, items) {
    /**
     * -1 matches no position, so no row is checked until an index is set.
     */
    private var selectedIndex = -1

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        (view as CheckedTextView).isChecked = position == selectedIndex
        return view
    }
}
