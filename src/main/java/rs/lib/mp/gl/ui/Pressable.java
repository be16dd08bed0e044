package rs.lib.mp.gl.ui;

/** A skin that shows whether its control is pressed. */
public interface Pressable {
    /**
     * Called with the control's state on every skin update, so repeated equal values must be
     * harmless.
     */
    void setPressed(boolean pressed);
}
