package comments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel

/**
 * The comments of a landscape card, headless: it starts the card's [CommentsViewModel] loading the
 * thread, keeps the adapter given to [setAdapter] in step with its list (scrolled to the comment
 * asked for, once it is there) and tells the loading status to [setOnStatusChanged]'s callback.
 */
class CommentsFragment : Fragment() {
    private var viewModel: CommentsViewModel? = null
    private var adapter: CommentsAdapter? = null
    private var commentHex: String? = null
    private var onStatusChanged: ((Int) -> Unit)? = null
    /**
     * These are fixed objects so that onDestroy removes the very listeners that were added. This
     * one forwards to whatever callback is set at the time.
     */
    private val statusListener: (Int) -> Unit = { onStatusChanged?.invoke(it) }
    private val commentsListener: (List<CommentItem>) -> Unit = { show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        commentHex = args.getString(ARG_COMMENT_HEX)
        // The model is shared with the card's other fragments through the parent fragment, so this
        // fragment must be a child fragment.
        val model = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel = model
        model.status.onChange.add(statusListener)
        model.getCommentsLoaded().add(commentsListener)
        // Throws without a comments id. A thread that is already loaded is not fetched again, so
        // recreating the fragment does not refetch.
        model.load(checkNotNull(args.getString(ARG_COMMENTS_ID)))
        // Reports the current status now; later changes come through statusListener.
        onStatusChanged?.invoke(model.status.value)
        // Shows the comments the model already holds without waiting for a load.
        show()
    }

    override fun onDestroy() {
        viewModel?.status?.onChange?.remove(statusListener)
        viewModel?.getCommentsLoaded()?.remove(commentsListener)
        super.onDestroy()
    }

    /** [callback] gets the CommentsViewModel status values. */
    fun setOnStatusChanged(callback: (status: Int) -> Unit) {
        onStatusChanged = callback
    }

    fun setAdapter(adapter: CommentsAdapter) {
        // the card hands the adapter over each time its list binds the header, which the rows bind again
        if (this.adapter === adapter) return
        this.adapter = adapter
        // the rows come after the header's bind
        Handler(Looper.getMainLooper()).post { show() }
    }

    private fun show() {
        val adapter = adapter ?: return
        val model = viewModel ?: return
        // Set on each show, since the adapter may have been replaced.
        adapter.onReplyClick = model::onReplyClick
        adapter.setItems(model.comments)
        // The target comment is scrolled to only once. The hex is kept until the comment appears,
        // so a later load can still scroll to it.
        if (commentHex?.let { adapter.scrollTo(it) } == true) commentHex = null
    }

    companion object {
        private const val ARG_COMMENTS_ID = "commentsId"
        private const val ARG_COMMENT_HEX = "commentHex"

        /** The comments of the thread [commentsId], scrolled to the comment [commentHex] when given. */
        fun newInstance(commentsId: String, commentHex: String?): CommentsFragment = CommentsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COMMENTS_ID, commentsId)
                putString(ARG_COMMENT_HEX, commentHex)
            }
        }
    }
}
