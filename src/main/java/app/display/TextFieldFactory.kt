package app.display

import font.FontManager

/** Makes the text fields of the user interface. */
object TextFieldFactory {
    /**
     * Lets Java code reach the object as TextFieldFactory.instance.
     */
    @JvmField
    val instance = this

    fun create(style: TextStyle): TextField = TextField(style)

    /** A text field of the stage's fonts; the machine's fonts draw it. */
    fun create(fontManager: FontManager, style: TextStyle): TextField = TextField(style)
}
