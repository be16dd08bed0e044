package commentsmodel

import listitems.ListItem

/**
 * One comment of a thread: its [hex] id, its parent's ([CommentsViewModel.ROOT] for a top comment),
 * author, text, date in ms and reply depth (0 for a top comment).
 */
class CommentItem(
    val hex: String,
    val parentHex: String,
    private val author: Author,
    val text: String,
    val date: Long,
    val depth: Int
) : ListItem() {
    /** A commenter, as a comment names them. */
    class Author(private val name: String) {
        fun getName(): String = name
    }

    fun getAuthor(): Author = author

    /**
     * Used for the adapter's stable ids. The String hash is widened to Long, so it always fits in
     * an Int.
     */
    override fun getId(): Long = hex.hashCode().toLong()
}
