/*
 * Builds a vertical row in code from two TextViews, with the title above the summary. title and
 * summary read and write those views' texts, so a null that was set reads back as an empty string.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A settings row: its title, and under it its value (the summary); a tap changes it. */
class PropertyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(summaryView)
        isClickable = true
    }

    var title: String?
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    var summary: String?
        get() = summaryView.text.toString()
        set(value) {
            summaryView.text = value
        }

    /**
     * Keeps the current left and right padding and sets both top and bottom to the given pixels.
     */
    fun setTopBottomPadding(padding: Int) {
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}
