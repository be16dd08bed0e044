package app.display

import android.graphics.Typeface

/** How text is drawn: the font (a family the machine has, or its default) and its size in pixels. */
class TextStyle @JvmOverloads constructor(val size: Float, val fontName: String? = null, val bold: Boolean = false) {
    /**
     * Made once, on first use, then shared by every field drawn in this style.
     */
    val typeface: Typeface by lazy {
        Typeface.create(fontName, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
