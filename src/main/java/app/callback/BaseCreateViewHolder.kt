/*
 * Base of the catalog's create-row holders; each subclass supplies its view type.
 */
package app.callback

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The catalog's create row. */
abstract class BaseCreateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val viewType: Int
}
