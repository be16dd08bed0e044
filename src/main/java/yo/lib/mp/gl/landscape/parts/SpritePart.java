package yo.lib.mp.gl.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * A piece of art at a distance: coloured by the light and air there, and with its "snow_mc" shown
 * in winter when it takes snow.
 */
public class SpritePart extends LandscapePart {
    public boolean snowInWinter;

    public SpritePart(String name, float distance) {
        super(name);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Only full, light or weather changes recolour the art.
        if (delta.all || delta.light || delta.weather) update();
    }

    protected void update() {
        if (dob == null) return;
        setDistanceColorTransform(dob, getDistance());
        DisplayObject snow = dob instanceof DisplayObjectContainer ? find((DisplayObjectContainer) dob, "snow_mc") : null;
        // Snow shows only in winter, and only on parts set to take it. Art without "snow_mc" is
        // left as it is.
        if (snow != null) snow.setVisible(snowInWinter && context.isWinter());
    }
}
