package yo.lib.mp.model.options

/** What the user interface shows. */
object UiOptions : OptionsNode("ui") {
    @JvmField
    val hud = Hud

    init {
        // Hud is a child of this node, and inspector is a child of Hud.
        addChild(Hud)
    }

    /** A part of the interface that may be hidden. */
    open class VisibilityOption(name: String) : BooleanOption(name, true) {
        /**
         * Visible means enabled. Options start enabled, so parts show by default.
         */
        fun isVisible(): Boolean = isEnabled
    }

    /** The HUD over the landscape, and its inspector. */
    object Hud : VisibilityOption("hud") {
        @JvmField
        val inspector = VisibilityOption("inspector")

        init {
            addChild(inspector)
        }
    }
}
