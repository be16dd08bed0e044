package commentsmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.comments.api.CommentApi
import core.Dispatcher
import core.Logger
import http.HttpClientFactory
import java.io.IOException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import signin.SignInService
import yo.lib.mp.model.server.YoServer

/**
 * The comments of a landscape card, from the comments server: the thread of a comments id as a
 * flat list, each reply after its parent with its depth, and posting comments and replies. An
 * anonymous commenter is asked for a name before the first post. The server is called on the
 * dispatcher thread; results and callbacks come on the main thread.
 */
class CommentsViewModel : ViewModel() {
    private class Post(val text: String, val parentHex: String, val onPosted: () -> Unit)

    private val api = Retrofit.Builder()
        .baseUrl(YoServer.commentsUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .client(HttpClientFactory.create())
        .build()
        .create(CommentApi::class.java)
    private val progressSignal = Signal<Boolean>()
    private val commentsLoaded = Signal<List<CommentItem>>()
    /**
     * Starts from the current account, then follows accountListener until onCleared.
     */
    private val signedIn = MutableLiveData(SignInService.account.value != null)
    private val accountListener = EventListener<String?> { signedIn.value = it != null }
    private var commentsId: String? = null
    private var token: String? = null
    private var name: String? = null
    /**
     * The name last typed, blank ones included, is offered again the next time a name is asked.
     */
    private var lastName = ""
    private var pending: Post? = null
    private var onNameRequest: ((String) -> Unit)? = null
    private var onReplyClick: ((Int, CommentItem) -> Unit)? = null

    /** The loading status, one of the STATUS values. */
    val status = ObservableValue(STATUS_IDLE)

    /** The comments as last loaded. */
    var comments: List<CommentItem> = emptyList()
        private set

    init {
        SignInService.account.addListener(accountListener)
    }

    override fun onCleared() {
        SignInService.account.removeListener(accountListener)
    }

    fun getProgressSignal(): Signal<Boolean> = progressSignal

    fun getCommentsLoaded(): Signal<List<CommentItem>> = commentsLoaded

    fun getSignedInLiveData(): LiveData<Boolean> = signedIn

    /** [callback] asks the commenter's name, with the last one given; the answer comes to [onNameEntered] or [onNameCanceled]. */
    fun setOnNameRequest(callback: (initialValue: String) -> Unit) {
        onNameRequest = callback
    }

    fun setOnReplyClick(callback: (position: Int, item: CommentItem) -> Unit) {
        onReplyClick = callback
    }

    /** A comment's Reply button was clicked. */
    fun onReplyClick(position: Int, item: CommentItem) {
        onReplyClick?.invoke(position, item)
    }

    /** Loads the thread of [commentsId], unless it is the one already loaded. */
    fun load(commentsId: String) {
        // The same id is not fetched again; retry does that.
        if (commentsId == this.commentsId) return
        this.commentsId = commentsId
        retry()
    }

    fun retry() {
        val id = commentsId ?: return
        status.value = STATUS_LOADING
        // A failed fetch arrives as null and sets STATUS_ERROR.
        background({ fetch(id) }, ::show)
    }

    /**
     * Posts [text] as a comment, or as a reply to the comment of [parentHex]; [onPosted] runs once
     * it is in the list. A blank text is not sent.
     */
    fun post(text: String, parentHex: String?, onPosted: () -> Unit) {
        if (text.isBlank()) return
        // A newer post replaces one that is still waiting for a name.
        pending = Post(text.trim(), parentHex ?: ROOT, onPosted)
        // name is set only after a post with a new name succeeds, so the first post, and the first
        // after logout, asks for it.
        if (name == null) onNameRequest?.invoke(lastName) else send(null)
    }

    /** The name asked for the pending post; a blank one is asked again. */
    fun onNameEntered(name: String) {
        lastName = name
        if (name.isBlank()) onNameRequest?.invoke("") else send(name.trim())
    }

    fun onNameCanceled() {
        pending = null
    }

    /** Signs the account out and forgets the commenter's name, so that the next post asks it. */
    fun logout() {
        SignInService.signOut()
        name = null
    }

    /** Sends the pending post, naming the commenter [newName] first when given. */
    private fun send(newName: String?) {
        val post = pending ?: return
        val id = commentsId ?: return
        // Cleared before the request, so a second post while this one runs starts fresh instead of
        // resending this one.
        pending = null
        progressSignal.dispatch(true)
        background({
            val token = token()
            // The name goes first; if it fails, the throw skips the comment.
            if (newName != null) call(api.updateName(ORIGIN, JSONObject().put("commenterToken", token).put("name", newName).toString()))
            call(api.newComment(ORIGIN, JSONObject().put("commenterToken", token).put("path", id)
                .put("markdown", post.text).put("parentHex", post.parentHex).toString()))
            // The thread is read again so the new comment shows in its place in the list.
            fetch(id)
        }) {
            progressSignal.dispatch(false)
            show(it)
            // On failure the name is not kept and onPosted does not run, so the form keeps its
            // text.
            if (it == null) return@background
            if (newName != null) name = newName
            post.onPosted()
        }
    }

    /** Shows the loaded [comments], or the error status when they are null. */
    private fun show(comments: List<CommentItem>?) {
        if (comments == null) {
            status.value = STATUS_ERROR
            return
        }
        this.comments = comments
        status.value = STATUS_IDLE
        commentsLoaded.dispatch(comments)
    }

    /** Runs [work] on the dispatcher thread, then [done] on the main thread with its result, null when it failed. */
    private fun <T> background(work: () -> T, done: (T?) -> Unit) {
        Dispatcher.thread.post {
            // Any Throwable from work, including IO and JSON errors, is logged and becomes null.
            val result = runCatching(work).onFailure { Logger.info(TAG, "request failed: $it") }.getOrNull()
            Dispatcher.main().post { done(result) }
        }
    }

    /** The commenter token, got from the server once. On the dispatcher thread. */
    private fun token(): String = token ?: call(api.newToken(ORIGIN)).getString("commenterToken").also { token = it }

    /** The thread of [id], each reply after its parent. On the dispatcher thread. */
    private fun fetch(id: String): List<CommentItem> {
        // Gets the token first, so a failure there fails the load.
        token()
        val answer = call(api.rootCommentList(ORIGIN, JSONObject().put("path", id).toString()))
        val comments = answer.getJSONArray("comments")
        val commenters = answer.getJSONObject("commenters")
        // Groups comments by parent hex, keeping the server's order within each parent.
        val children = HashMap<String, MutableList<JSONObject>>()
        for (i in 0 until comments.length()) {
            val comment = comments.getJSONObject(i)
            children.getOrPut(comment.getString("parentHex")) { ArrayList() }.add(comment)
        }
        val list = ArrayList<CommentItem>()
        // Depth-first, so each comment is followed by all its replies. For example, root → A, B
        // and A → C give A(0), C(1), B(0). Comments whose parent is neither ROOT nor in the answer
        // are left out.
        fun add(parentHex: String, depth: Int) {
            for (comment in children[parentHex].orEmpty()) {
                val hex = comment.getString("commentHex")
                // An unknown commenter gives an empty name instead of failing.
                val author = commenters.optJSONObject(comment.getString("commenterHex"))?.optString("name").orEmpty()
                list.add(CommentItem(hex, parentHex, CommentItem.Author(author), comment.getString("markdown"), comment.getLong("date"), depth))
                add(hex, depth + 1)
            }
        }
        add(ROOT, 0)
        return list
    }

    /** The server's answer to [call]; a refusal or an HTTP error throws. */
    private fun call(call: Call<String>): JSONObject {
        val response = call.execute()
        // Retrofit gives a null body for a non-2xx response, which throws with the status code.
        val answer = JSONObject(response.body() ?: throw IOException("HTTP ${response.code()}"))
        // A missing success flag counts as a refusal.
        if (!answer.optBoolean("success")) throw IOException(answer.optString("message"))
        return answer
    }

    companion object {
        const val STATUS_IDLE = 0
        const val STATUS_LOADING = 1
        const val STATUS_ERROR = 2

        /** The parent of a top comment. */
        const val ROOT = "root"

        private const val TAG = "CommentsViewModel"

        /** The Origin header of the requests, as CommentApi's defaults give it. */
        private const val ORIGIN = "http://comments.example"
    }
}
