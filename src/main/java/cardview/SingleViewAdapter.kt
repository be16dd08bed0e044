/*
 * Shows exactly one row inflated from layoutId and leaves its content to the listener on each
 * bind.
 */
package cardview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list's one row, of [layoutId], handed to [OnBindListener] each time it is bound. */
open class SingleViewAdapter(private val layoutId: Int, private val listener: OnBindListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnBindListener {
        fun onBind(view: View)
    }

    override fun getItemCount(): Int = 1

    /**
     * The layout id serves as the row's fixed item id.
     */
    override fun getItemId(position: Int): Long = layoutId.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each bind, including after notifyItemChanged(0), hands the view to the listener if there
        // is one.
        listener?.onBind(holder.itemView)
    }
}
