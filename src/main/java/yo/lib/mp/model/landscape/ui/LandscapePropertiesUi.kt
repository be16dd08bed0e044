package yo.lib.mp.model.landscape.ui

/** The switches of a landscape's properties, as its manifest lists them. */
class LandscapePropertiesUi {
    /**
     * Holds any type, so each child's class, such as LandscapeCheckBox, decides how it is shown.
     */
    val children = ArrayList<Any>()
}

/** A property that is on or off: its key in the landscape's customJson, its label and default. */
class LandscapeCheckBox {
    var id = ""
    var label = ""
    var default = false
}
