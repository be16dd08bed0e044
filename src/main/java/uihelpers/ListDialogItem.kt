package uihelpers

/** A row of a list dialog: its id, icon (or -1) and title, and an emoji before the title. */
class ListDialogItem(val id: Int, val iconId: Int, val title: String) {
    /**
     * When this is null, ListDialogAdapter shows the title alone, with no leading space.
     */
    var emoji: String? = null
}
