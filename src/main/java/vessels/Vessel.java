package vessels;

import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeActor;

/** A ship on the water that sails across at its speed, metres a second. */
public class Vessel extends LandscapeActor {
    /**
     * The speed is stored as given, with no bound or sign check, and any code may change it later.
     */
    public float speed;

    public Vessel(Landscape landscape, DisplayObject content, float speed) {
        super(landscape, content);
        this.speed = speed;
    }

    /** The landscape whose water the vessel sails. */
    public Landscape getHostLandscape() {
        return getLandscape();
    }
}
