package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A veil over the screen while work runs: a spinner and a text; a cancelable one goes with a tap. */
class ProgressView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER_HORIZONTAL
        box.addView(ProgressBar(context))
        box.addView(textView)
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Clickable, so taps do not reach the views under the veil.
        isClickable = true
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        // A tap only hides the veil. The running work is not stopped here.
        setOnClickListener(if (cancelable) OnClickListener { visibility = GONE } else null)
        // Kept clickable either way, so a veil that cannot be cancelled still swallows taps.
        isClickable = true
    }
}
