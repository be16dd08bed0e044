package layout

import app.geometry.BoxLayout

/** The layout of a panel's content: a column inside a padding of [padding] pixels. */
class RootLayoutStyle : BoxLayout() {
    var padding = 0
        set(value) {
            field = value
            // The box layout takes the padding as a float. The int is kept so it can be read back.
            setPadding(value.toFloat())
        }

    init {
        setAxis(AXIS_VERTICAL)
    }
}
