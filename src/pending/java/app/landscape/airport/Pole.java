package app.landscape.airport;

import logging.Logger;

import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.parts.DistancePart;

/**
 * Like Lantern, but it refreshes through DistancePart's doUpdate and uses the part's own distance.
 */
public class Pole extends DistancePart {
    public Pole(float distance, String path) {
        super(path, distance);
    }

    protected void doUpdate() {
        boolean light = this.context.lightModel.isOn();
        DisplayObject light_mc = this.getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body_mc = this.getContainer().getChildByNameOrNull("body_mc");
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
