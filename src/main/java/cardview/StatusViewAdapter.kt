package cardview

import android.view.View
import android.widget.Button
import commentsmodel.CommentsViewModel
import locale.FeatureFlags
import viewutil.ViewUtils
import yo.app.R

/**
 * A row that tells the status of a load (CommentsViewModel's): a progress bar while loading, the
 * error with a retry button ([Listener]) when it failed, nothing else when idle.
 */
open class StatusViewAdapter : SingleViewAdapter(R.layout.landscape_card_status, null) {
    interface Listener {
        fun onClick()
    }

    private var listener: Listener? = null
    private var status = CommentsViewModel.STATUS_IDLE

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setStatus(status: Int) {
        this.status = status
        // The single row is rebound with the new status.
        notifyItemChanged(0)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        ViewUtils.setVisible(view.findViewById(R.id.status_progress), status == CommentsViewModel.STATUS_LOADING)
        val retry = view.findViewById<Button>(R.id.status_retry)
        ViewUtils.setVisible(retry, status == CommentsViewModel.STATUS_ERROR)
        // Text and click are set on every bind, since the row view can be reused.
        retry.text = FeatureFlags.translate("Retry")
        // The listener is read at click time, so setting it after binding still takes effect.
        retry.setOnClickListener { listener?.onClick() }
        // An idle status hides the whole row.
        ViewUtils.setVisible(view, status != CommentsViewModel.STATUS_IDLE)
    }
}
