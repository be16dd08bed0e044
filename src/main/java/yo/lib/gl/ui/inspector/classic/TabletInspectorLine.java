package yo.lib.gl.ui.inspector.classic;

import rs.lib.mp.pixi.DisplayObject;

/** One line of the classic inspector: a view that shows a value of the inspector's moment model. */
public abstract class TabletInspectorLine {
    /**
     * Null until attach.
     */
    protected ClassicInspector inspector;

    /** Joins the inspector: builds the view once, and starts listening. */
    public void attach(ClassicInspector inspector) {
        this.inspector = inspector;
        doAttach();
    }

    /**
     * Called only for lines that were attached, that is, once the inspector is initialized.
     */
    public void detach() {
        doDetach();
    }

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract DisplayObject getView();

    /** Shows the model's value as it is now. */
    public abstract void update();

    /** The light or dark scheme changed. */
    public void onSchemeChange() {
    }
}
