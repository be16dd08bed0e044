package yo.lib.view

import android.content.Context
import androidx.appcompat.widget.SwitchCompat

/** A switch with its label, and under the label a summary, when it has one. */
class YoSwitch(context: Context) : SwitchCompat(context) {
    private var summary: String? = null
    private var label: CharSequence? = null

    /**
     * The summary is stored, then the label is set again so the text is rebuilt with it.
     */
    fun setSummary(summary: String?) {
        this.summary = summary
        text = label
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // The bare label is kept so that a later setSummary can rebuild the text.
        label = text
        // The label, then the summary on its own line.
        super.setText(if (summary == null) text else "$text\n$summary", type)
    }
}
