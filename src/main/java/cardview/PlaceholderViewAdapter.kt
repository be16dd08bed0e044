/*
 * Keeps a row count and reports each change to RecyclerView as a range of blank rows of fixed
 * placeholder height.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/** Empty rows, as high as comments, that hold the room of the comments until they are loaded. */
class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    fun setCount(count: Int) {
        val old = this.count
        this.count = count
        // Only the difference is notified: going from 2 to 5 inserts 3 at 2, and 5 to 2 removes 3
        // at 2.
        if (count > old) notifyItemRangeInserted(old, count - old) else notifyItemRangeRemoved(count, old - count)
    }

    override fun getItemCount(): Int = count

    /**
     * Ids count up from Long.MIN_VALUE, apart from small ids such as layout ids.
     */
    override fun getItemId(position: Int): Long = Long.MIN_VALUE + position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.comments_placeholder_height))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
