package uihelpers

import android.content.Context
import android.widget.ArrayAdapter

/** The rows of a list dialog, each its emoji and title. */
class ListDialogAdapter(context: Context, items: List<ListDialogItem>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items.map { listOfNotNull(it.emoji, it.title).joinToString(" ") })
