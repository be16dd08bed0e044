/*
 * Land part of a landscape: the base part is built with "land" as its argument, and on attach it
 * requires a display object, names it after the part and lays out the view.
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.DisplayObject;

public final class LandLandscape extends LandscapePart {
    public LandLandscape() {
        super("land");
        name = "land";
    }

    @Override
    protected void doReflectParallax() {
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        DisplayObject dob = this.dob;
        if (dob == null) {
            throw new IllegalStateException("Required value was null.");
        }
        dob.name = name;
        getView().layout();
    }
}
