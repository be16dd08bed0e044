package rs.lib.mp.pixi

import rs.lib.mp.gl.ui.UiControl

/** Helpers for display objects of any kind. */
object DisplayUtil {
    /** Sizes an object by what kind of object it is: a control, a container or a bitmap; lays it out at once. */
    fun setSize(dob: DisplayObject, width: Float, height: Float) {
        when (dob) {
            is UiControl -> {
                dob.setSize(width, height)
                dob.validate()
            }
            is Container -> {
                dob.setSize(width, height)
                dob.validate()
            }
            is TextureBitmap -> dob.setSize(width, height)
        }
    }
}
