/*
 * Landscape part for one lantern. It tints the lantern body by a fixed distance and shows a tinted
 * light only while the landscape light is on. It refreshes on attach and on full or light context
 * changes.
 */
package app.landscape.airport;

import core.Logger;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class Lantern extends LandscapePart {
    /**
     * Distance used for tinting. The constructor always overwrites this default of 100.
     */
    private float distance = 100;

    public Lantern(float distance, String path) {
        super(path);
        this.distance = distance;
    }

    private void update() {
        LandscapeContext landscapeContext = this.context;
        boolean light = landscapeContext.light.isOn();
        DisplayObject light_mc = getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body_mc = getContainer().getChildByNameOrNull("body_mc");
        // A lantern without body_mc is only logged, and its light is not updated either.
        if (body_mc == null) {
            Logger.log("Lantern body missing, path=" + path);
            return;
        }
        setDistanceColorTransform(body_mc, this.distance);
        if (light_mc != null) {
            light_mc.setVisible(light);
            if (light) {
                setDistanceColorTransform(light_mc, this.distance, "light");
            }
        }

    }

    protected void doAttach() {
        update();
    }

    protected void doDetach() {
    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light) {
            update();
        }
    }
}
