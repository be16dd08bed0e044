/*
 * Small view helpers that show or hide a view, get an inflater for its context, and run code once
 * after its next layout.
 */
package viewutil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

object ViewUtils {
    /** VISIBLE or GONE. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        // GONE gives the view's room up in layout, unlike INVISIBLE below.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setVisibleOrGone(view: View, visible: Boolean) = setVisible(view, visible)

    /** VISIBLE or INVISIBLE: the view keeps its room. */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun getInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Runs [block] once, after the view's next layout. */
    @JvmStatic
    fun doOnLayout(view: View, block: () -> Unit) {
        // The listener removes itself before running the block, so the block runs once even though
        // layouts keep happening.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                block()
            }
        })
    }
}
