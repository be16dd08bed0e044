package ui

/** A row of a landscape's properties on its card, at [index] of its manifest's propertiesUi. */
open class PropertyItem {
    /**
     * This is an index into the manifest's propertiesUi, 0 until set.
     */
    var index = 0
    var label = ""
}

/** A property that is on or off. */
class PropertyCheckItem : PropertyItem() {
    var checked = false
}
