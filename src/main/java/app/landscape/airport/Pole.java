/*
 * Draws one pole. Its body is tinted by the part's own distance, and its light is shown and tinted
 * only while the landscape light is on.
 */
package app.landscape.airport;

import core.Logger;

import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.parts.SpritePart;

/**
 * Like Lantern, but it refreshes through SpritePart's update and uses the part's own distance.
 */
public class Pole extends SpritePart {
    public Pole(float distance, String path) {
        super(path, distance);
    }

    protected void update() {
        boolean light = this.context.light.isOn();
        DisplayObject light_mc = this.getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body_mc = this.getContainer().getChildByNameOrNull("body_mc");
        // When body_mc is missing the pole is only logged, and its light is not touched.
        if (body_mc == null) {
            Logger.log("Pole body missing, path=" + this.path);
            return;
        }
        this.setDistanceColorTransform(body_mc, this.getDistance());
        if (light_mc != null) {
            light_mc.setVisible(light);
            if (light) {
                this.setDistanceColorTransform(light_mc, this.getDistance(), "light");
            }
        }

    }
}
