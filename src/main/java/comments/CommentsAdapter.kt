package comments

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import commentsmodel.CommentItem
import java.util.Date
import listitems.ListItem
import yo.app.R

/**
 * The rows of a landscape's comments: author, text, date and a Reply button that calls
 * [onReplyClick]; a reply is indented by its depth. Ids are stable per comment.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    /** A comment's row, and the comment bound to it. */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val author: TextView = view.findViewById(R.id.comment_author)
        val text: TextView = view.findViewById(R.id.comment_text)
        val date: TextView = view.findViewById(R.id.comment_date)
        var item: CommentItem? = null
    }

    private var items: List<CommentItem> = emptyList()
    private var recyclerView: RecyclerView? = null

    /** Called with the position and the comment of a clicked Reply button. */
    var onReplyClick: ((Int, CommentItem) -> Unit)? = null

    init {
        // Stable ids need each row's id to be unique; here it is the hash of the comment's hex.
        setHasStableIds(true)
    }

    /** Notifies its own rows only: in the card's list a data-set change would bind the header again. */
    fun setItems(items: List<CommentItem>) {
        val old = this.items.size
        this.items = items
        // Rows present both before and after are rebound in place. For example, 5 old and 3 new
        // rebind rows 0–2 and remove rows 3–4; equal sizes remove nothing.
        notifyItemRangeChanged(0, minOf(old, items.size))
        if (items.size > old) notifyItemRangeInserted(old, items.size - old) else notifyItemRangeRemoved(items.size, old - items.size)
    }

    /**
     * Throws for a position outside the list.
     */
    fun getItem(position: Int): ListItem = items[position]

    /** Scrolls the list to the comment of [hex]; false while it is not in the shown list. */
    fun scrollTo(hex: String): Boolean {
        // Null while the adapter is not attached to a list; the fragment keeps the hex and tries
        // again on the next show.
        val list = recyclerView ?: return false
        val position = items.indexOfFirst { it.hex == hex }
        if (position == -1) return false
        // in the card's list the rows of the adapters before this one come first
        val before = (list.adapter as? ConcatAdapter)?.adapters?.takeWhile { it !== this }?.sumOf { it.itemCount } ?: 0
        // For example, a header adapter of 1 row and the comment at 4 give list position 5.
        list.scrollToPosition(before + position)
        return true
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].getId()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false))
        // The listener is set once per holder and reads the bound comment at click time. After
        // recycling the item is null and nothing is called. bindingAdapterPosition is the position
        // in this adapter, not in the card's list.
        holder.itemView.findViewById<View>(R.id.comment_reply).setOnClickListener {
            holder.item?.let { onReplyClick?.invoke(holder.bindingAdapterPosition, it) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The comment keeps a link to its holder. The previous comment's link is dropped first, so
        // only the comment now shown points at this holder.
        holder.item?.setViewHolder(null)
        holder.item = item
        item.setViewHolder(holder)
        holder.author.text = item.getAuthor().getName()
        holder.text.text = item.text
        holder.date.text = DateFormat.getDateFormat(holder.itemView.context).format(Date(item.date))
        val padding = holder.itemView.resources.getDimensionPixelSize(R.dimen.comment_padding)
        val indent = holder.itemView.resources.getDimensionPixelSize(R.dimen.comment_reply_indent)
        // The start padding grows with depth: depth 2 gives padding + 2 × indent.
        holder.itemView.setPaddingRelative(padding + item.depth * indent, padding, padding, padding)
    }

    /**
     * Clears both sides of the comment–holder link when the row is recycled.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.item?.setViewHolder(null)
        holder.item = null
    }
}
