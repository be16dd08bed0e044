package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import core.Logger
import yo.app.R

/**
 * The reply form of a landscape card, headless: [attachContainer] puts it, hidden, in the card's
 * container; [startReply] opens it for a comment, and Send posts the reply through the card's
 * [CommentsViewModel] and closes it. The visibility callback gets whether the new-comment form is
 * to be shown: not while this one is open.
 */
class ReplyFragment : Fragment() {
    private var form: View? = null
    private var item: CommentItem? = null
    private var onVisibilityChanged: ((Boolean) -> Unit)? = null

    fun attachContainer(container: ViewGroup) {
        // Added beside the container's other views, not in place of them, and hidden until
        // startReply.
        val form = LayoutInflater.from(container.context).inflate(R.layout.comment_reply, container, false)
        form.visibility = View.GONE
        container.addView(form)
        form.findViewById<View>(R.id.comment_reply_send).setOnClickListener { send() }
        this.form = form
    }

    /**
     * False before attachContainer.
     */
    fun isOpen(): Boolean = form?.visibility == View.VISIBLE

    fun close() = setOpen(false)

    /** Opens the form with [title] for a reply to [item], the comment at [position]. */
    fun startReply(position: Int, item: CommentItem, title: String) {
        Logger.info(TAG, "startReply: $position ${item.hex}")
        this.item = item
        // Before attachContainer there is no form, so no title is set and opening shows nothing,
        // but the comment is still kept.
        form?.findViewById<TextView>(R.id.comment_reply_title)?.text = title
        setOpen(true)
    }

    fun setOnVisibilityChanged(callback: (Boolean) -> Unit) {
        onVisibilityChanged = callback
    }

    private fun setOpen(open: Boolean) {
        form?.visibility = if (open) View.VISIBLE else View.GONE
        onVisibilityChanged?.invoke(!open)
    }

    private fun send() {
        val edit = form?.findViewById<EditText>(R.id.comment_reply_text) ?: return
        // Without a startReply there is no comment to reply to, and Send does nothing.
        val item = item ?: return
        // The field is cleared and the form closed only once the reply is in the list. When
        // posting fails, both stay as they are.
        ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java).post(edit.text.toString(), item.hex) {
            edit.text.clear()
            close()
        }
    }

    companion object {
        private const val TAG = "ReplyFragment"
    }
}
