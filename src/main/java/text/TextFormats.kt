package text

import app.display.TextStyle

/**
 * How a control's text looks: its font style and, when set, a fixed colour (0xRRGGBB) and alpha
 * that take the place of the palette's.
 */
class TextFormat(private val style: TextStyle) {
    /**
     * Null means unset, so the palette's value applies. Once set, neither field can go back to
     * null.
     */
    private var color: Int? = null
    private var alpha: Float? = null

    /**
     * The same TextStyle instance that the format was made with.
     */
    fun getStyle(): TextStyle = style

    fun setColor(value: Int) {
        color = value
    }

    /** The fixed colour, or null when the text takes the palette's. */
    fun getColor(): Int? = color

    fun setAlpha(value: Float) {
        alpha = value
    }

    /** The fixed alpha, or null when the text takes the palette's. */
    fun getAlpha(): Float? = alpha
}

/** Makes text formats. */
object TextFormats {
    /** A new format of the font style, with no fixed colour or alpha. */
    @JvmStatic
    fun fromFontStyle(style: TextStyle): TextFormat = TextFormat(style)
}
