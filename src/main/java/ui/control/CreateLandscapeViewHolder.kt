/*
 * Binds the list row that offers creating a landscape. Its text is localized once at construction.
 * bind() connects the left icon, the right icon and the whole row to the ViewController callbacks.
 * It then asks the callback for createItem and has the callback show or hide the buttons view.
 */
package ui.control

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.callback.BaseCreateViewHolder
import yo.app.R
import locale.FeatureFlags
import java.lang.ref.WeakReference
import catalog.CreateItem

class CreateLandscapeViewHolder(itemView: View, callback: ViewController) :
    BaseCreateViewHolder(itemView) {
    private val callback: ViewController

    /**
     * Empty until setActivityRef is called; the weak reference does not keep the activity alive.
     */
    private var activityRef: WeakReference<Activity> = WeakReference<Activity>(null)

    override val viewType: Int
        get() = 7

    private fun onCreateClick(view: View) {
        callback.onCreate()
    }

    private fun onTrialClick(view: View) {
        callback.onTrial()
    }

    private fun onItemClick(view: View) {
        callback.onItem()
    }

    /**
     * Each of these getters calls findViewById on every access instead of caching the view.
     */
    private val leftIcon: View
        private get() {
            return itemView.findViewById<View>(R.id.left_icon)
        }

    private val rightIcon: View
        private get() {
            return itemView.findViewById<View>(R.id.right_icon)
        }

    private val textView: TextView
        private get() {
            return itemView.findViewById<TextView>(R.id.text)
        }

    private fun bindButtons(item: CreateItem?) {
        // A null item and hasButtons false both take the hide branch; only an explicit true shows
        // the buttons.
        if (true == item?.hasButtons) {
            val view = itemView.findViewById<View>(R.id.buttons)
            callback.showButtons(view)
        } else {
            callback.hideButtons()
        }
    }

    fun bind() {
        // setOnClickListener replaces any earlier listener, so binding a recycled holder again
        // does not stack handlers.
        leftIcon.setOnClickListener { view -> onCreateClick(view) }
        rightIcon.setOnClickListener { view -> onTrialClick(view) }
        itemView.setOnClickListener { view -> onItemClick(view) }
        val item: CreateItem? = callback.createItem
        bindButtons(item)
    }

    fun setActivityRef(activity: WeakReference<Activity>) {
        activityRef = activity
    }

    init {
        this.callback = callback
        // Runs only once per holder, so bind never refreshes this text.
        textView.text = FeatureFlags.localize("Create landscape from your photo")
    }
}
