package eraser

/** What an edit screen gave back: the edited picture, or null when nothing came back. */
class SkyEraserResult(val pictureUri: String?)
