package app.wrapper;

import rs.lib.mp.gl.ui.UiControl;

/**
 * Holds a control in a layout by the control's unscaled size, with the control placed at its pivot.
 * A control that scales or turns about a centred pivot (an animated button) then stays where the
 * layout put it and does not push its neighbours.
 */
public class ControlWrapper extends UiControl {
    private final UiControl control;

    public ControlWrapper(UiControl control) {
        this.control = control;
        buttonMode = false;
        setInteractive(false);
        addChild(control);
    }

    @Override
    protected void doLayout() {
        // Validate first so the size read below is the control's laid-out size.
        control.validate();
        // The wrapper takes the control's own width and height, so a scale applied around the
        // pivot does not change the wrapper's size.
        setSizeInternal(control.getWidth(), control.getHeight(), true);
    }

    /** The pivot may move at any time (an animation centres it), so the control follows it each frame. */
    @Override
    public void updateTransform() {
        // Placing the control at its pivot puts its unscaled top-left at the wrapper's origin. A
        // pivot of (20, 10) gives x = 20, y = 10.
        control.setX(control.getPivotX());
        control.setY(control.getPivotY());
        super.updateTransform();
    }
}
