/*
 * Draws a centred row of page dots, with the selectedCrumb bitmap at selectedIndex and count - 1
 * plain bitmaps in the other slots. The property and texture setters only invalidate. doLayout
 * then trims or grows the pool of plain dots and places every dot. It stops early when there is no
 * plain texture, when count is at most one, or when selectedIndex is out of range.
 */
package yo.lib.gl.ui.crumbBar

import rs.lib.mp.gl.ui.UiComponent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.floor

class CrumbBar : UiComponent() {
    /**
     * Reusable pool of unselected dots, kept at one fewer than count because the selected slot is
     * filled by selectedCrumb.
     */
    private val crumbs = ArrayList<TextureBitmap>()
    private var crumbSubTexture: TextureRegion? = null
    private lateinit var selectedCrumb: TextureBitmap

    var selectedIndex = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var count = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun doLayout() {
        val scale = requireStage().uiManager.getScale()
        if (crumbSubTexture == null) {
            return
        }
        var crumbCount = crumbs.size
        if (count != 0 && count - 1 < crumbs.size) {
            // Drop the surplus crumbs so that count - 1 of them remain
            val oldCrumbCount = crumbCount
            var i = count - 1
            while (i < oldCrumbCount) {
                removeChild(crumbs.removeAt(--crumbCount))
                i++
            }
        }
        if (count <= 1) return
        if (count - 1 > crumbCount) {
            for (i in crumbCount until count - 1) {
                val crumb = TextureBitmap(crumbSubTexture!!)
                crumbs.add(crumb)
                addChild(crumb)
            }
        }
        if (selectedIndex >= count) return
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }
        val crumFullSize = 16 * scale
        val y = 4 * scale
        // crumbIndex advances separately from i, so the pool is used in order and the selected
        // slot is skipped; count = 3 with selectedIndex = 1 puts crumbs[0] in slot 0 and crumbs[1]
        // in slot 2.
        var crumbIndex = 0
        for (i in 0 until count) {
            val crumb: TextureBitmap
            if (selectedIndex == i) {
                crumb = selectedCrumb
            } else {
                crumb = crumbs[crumbIndex]
                crumbIndex++
            }
            // Slots are 16 * scale apart and centred on width / 2, so count = 3 gives offsets -1,
            // 0, +1 slot and count = 4 gives -1.5 to +1.5 slots.
            crumb.x = floor((width / 2 + (i - count / 2.0 + 0.5) * crumFullSize - crumb.width / 2).toDouble()).toFloat()
            crumb.y = floor((y - crumb.height / 2).toDouble()).toFloat()
        }
        // The height covers the 4 * scale centre line plus the selected dot's height and 2; scale
        // 2 with a 10-high dot gives 8 + 10 + 2 = 20.
        setSizeInternal(width, y + selectedCrumb.height + 2, false)
    }

    fun setCrumbTexture(value: TextureRegion?) {
        crumbSubTexture = value
        invalidate()
    }

    fun setSelectedCrumbTexture(subTexture: TextureRegion) {
        selectedCrumb = TextureBitmap(subTexture)
        invalidate()
    }

}
