package app.callback

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import catalog.CategoryViewItem
import catalog.LandscapeCard

/** A catalog row that shows one landscape of a category. */
abstract class BaseLandscapeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Called for each landscape of the category that the row shows.
     */
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeCard)
}
