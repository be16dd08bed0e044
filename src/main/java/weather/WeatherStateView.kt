package weather

import app.display.TextField
import app.display.TextStyle
import rs.lib.mp.gl.ui.UiControl

/** A line of text that tells the weather's state, in the font style that the theme gives it. */
open class WeatherStateView : UiControl() {
    private val textField = TextField(TextStyle(14f))

    /**
     * A new style invalidates the control, so the next doLayout takes the text's new size.
     */
    var fontStyle: TextStyle = textField.style
        set(value) {
            field = value
            textField.setStyle(value)
            invalidate()
        }

    init {
        addChild(textField)
    }

    override fun doLayout() {
        // The control's size is always the text field's size.
        setSizeInternal(textField.width, textField.height, true)
    }
}
