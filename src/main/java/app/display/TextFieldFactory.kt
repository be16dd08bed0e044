package app.display

/** Makes the text fields of the user interface. */
object TextFieldFactory {
    fun create(style: TextStyle): TextField = TextField(style)
}
