package comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import commentsmodel.CommentsViewModel
import yo.app.R

/**
 * The new-comment form of a landscape card, headless: [attachContainer] puts the form in the card's
 * container; Send posts the text through the card's [CommentsViewModel] and clears the field once
 * it is posted.
 */
class CommentEditFragment : Fragment() {
    /**
     * The container must be a ViewGroup. Its views are removed first, so attaching again replaces
     * the form instead of adding a second one.
     */
    fun attachContainer(container: View) {
        val group = container as ViewGroup
        group.removeAllViews()
        LayoutInflater.from(group.context).inflate(R.layout.comment_edit, group, true)
        val edit = group.findViewById<EditText>(R.id.comment_edit_text)
        group.findViewById<View>(R.id.comment_edit_send).setOnClickListener {
            // The view model is looked up from the parent fragment on each click, so it is the
            // card's shared one. The field is cleared only once the post is in the list, and a
            // blank text is not sent and stays.
            ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java).post(edit.text.toString(), null) { edit.text.clear() }
        }
    }
}
