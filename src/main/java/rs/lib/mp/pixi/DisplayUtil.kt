package rs.lib.mp.pixi

import app.display.TextField
import rs.lib.mp.gl.ui.UiControl

/** Helpers for display objects of any kind. */
object DisplayUtil {
    /** Sizes an object by what kind of object it is: a control, a container, a bitmap or a text; lays it out at once. */
    fun setSize(dob: DisplayObject, width: Float, height: Float) {
        // A text field or any other kind keeps its size.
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

    /** The width of an object by its kind; a control is laid out first, so its size is up to date. */
    fun getWidth(dob: DisplayObject): Float = when (dob) {
        is UiControl -> {
            dob.validate()
            dob.width
        }
        is Container -> dob.width
        is TextureBitmap -> dob.width
        is TextField -> dob.width
        else -> 0f
    }

    /**
     * Same rules as getWidth: a control is validated first, and an unknown kind gives 0.
     */
    fun getHeight(dob: DisplayObject): Float = when (dob) {
        is UiControl -> {
            dob.validate()
            dob.height
        }
        is Container -> dob.height
        is TextureBitmap -> dob.height
        is TextField -> dob.height
        else -> 0f
    }

    /** Adds the child to the parent, or takes it out, as [add] says; nothing when it is already so. */
    @JvmStatic
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean) {
        // A child still in another container is not moved; only a child without a parent is added.
        if (add && child.parent == null) parent.addChild(child)
        // Only removes from this parent; a child of another container stays where it is.
        if (!add && child.parent == parent) parent.removeChild(child)
    }

    /** Gives the object a copy of the colour transform, which the caller may go on changing. */
    @JvmStatic
    fun applyColorTransform(dob: DisplayObject, ct: FloatArray) {
        // Copies into the object's own array, so later changes to ct do not reach it; ct must not
        // be longer than that array.
        ct.copyInto(dob.requestColorTransform())
        dob.applyColorTransform()
    }

    /**
     * Adds the child to the parent at the index (-1 or past the end: on top), or takes it out, as
     * [add] says; nothing when it is already so.
     */
    @JvmStatic
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean, index: Int) {
        // As above: a child of another container is neither moved nor removed.
        if (add && child.parent == null) parent.addChildAt(child, index)
        if (!add && child.parent == parent) parent.removeChild(child)
    }
}
