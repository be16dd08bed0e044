package rs.lib.mp.gl.ui

import app.display.TextStyle
import kotlin.reflect.KClass

/**
 * A theme: the inits that style controls, registered by control class (and, for some, by control
 * name), and the palette of named colours and alphas that skins read in the light or dark scheme.
 * When a control is initialized, every init whose class the control is an instance of (and whose
 * name, if given, is the control's) runs, in the order they were added.
 */
open class UiStyle(val uiManager: UiManager) {
    /**
     * A null name matches a control of any name.
     */
    private class Registration(val init: ControlInit, val type: KClass<*>, val name: String?)

    /**
     * Kept in insertion order, so a later init can override what an earlier one set on the same
     * control.
     */
    private val registrations = ArrayList<Registration>()
    private val palette = Palette()

    fun getPalette(): Palette = palette

    fun getScale(): Float = uiManager.getScale()

    /** The text style of plain labels. */
    fun getDefaultFont(): TextStyle = TextStyle(14f * getScale())

    /** The text style of a label beside a value, such as a chance's title. */
    open fun getLabelFontStyle(): TextStyle = getDefaultFont()

    fun addControlInit(init: ControlInit, type: KClass<out UiControl>) {
        registrations.add(Registration(init, type, null))
    }

    fun addNamedControlInit(init: ControlInit, type: KClass<out UiControl>, name: String) {
        registrations.add(Registration(init, type, name))
    }

    fun initControl(control: UiControl) {
        for (r in registrations) {
            // isInstance lets an init added for a base class run for its subclasses as well. A
            // named init never matches a control whose name is null.
            if (r.type.isInstance(control) && (r.name == null || r.name == control.name)) r.init.initControl(control)
        }
    }

    /** Styles one kind of control. */
    abstract class ControlInit {
        abstract fun initControl(control: UiControl)
    }

    /** Named colours and alphas, each with a value for the light scheme and one for the dark. */
    class Palette {
        private val light = HashMap<String, Number>()
        private val dark = HashMap<String, Number>()

        /**
         * Without a dark value, both schemes share the light one.
         */
        fun set(name: String, lightValue: Number, darkValue: Number = lightValue) {
            light[name] = lightValue
            dark[name] = darkValue
        }

        @JvmOverloads
        fun getColor(name: String, isDark: Boolean = false): Int = (if (isDark) dark else light)[name]?.toInt() ?: 0

        @JvmOverloads
        fun getFloat(name: String, isDark: Boolean = false): Float = (if (isDark) dark else light)[name]?.toFloat() ?: Float.NaN

        /** The value as it was set (an Int colour, a Float alpha...), or null when the name has none. */
        @JvmOverloads
        fun get(name: String, isDark: Boolean = false): Number? = (if (isDark) dark else light)[name]
    }
}
