package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Room under a list's last row, 64 dp, so that a form over the list's bottom does not hide it. */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * 64 dp in pixels, e.g. 176 px at density 2.75.
     */
    private val padding = (64 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Other rows keep the zero bottom that RecyclerView passes in.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) outRect.bottom = padding
    }
}
