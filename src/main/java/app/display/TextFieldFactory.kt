package app.display

/** Makes the text fields of the user interface. */
object TextFieldFactory {
    @JvmField
    val instance = this

    fun create(style: TextStyle): TextField = TextField(style)
}
