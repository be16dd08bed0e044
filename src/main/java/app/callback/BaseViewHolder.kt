package app.callback

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import catalog.CategoryViewItem

/** A catalog row that shows a category as a whole: the random, banner and create rows. */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Called with the category that the whole row stands for.
     */
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem)

    abstract val viewType: Int
}
