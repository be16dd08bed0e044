package listitems

import androidx.recyclerview.widget.RecyclerView

/** An item of a list: its stable id, and the view holder that its adapter has bound to it. */
abstract class ListItem {
    private var viewHolder: RecyclerView.ViewHolder? = null

    /** The holder bound to this item, null while none is. */
    fun getViewHolder(): RecyclerView.ViewHolder? = viewHolder

    /**
     * Pass null when the holder no longer shows this item, so getViewHolder reports none.
     */
    fun setViewHolder(holder: RecyclerView.ViewHolder?) {
        viewHolder = holder
    }

    abstract fun getId(): Long
}
