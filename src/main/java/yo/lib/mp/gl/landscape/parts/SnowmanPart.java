/*
 * Shows its display object only while the landscape context is winter and colours it by its
 * parallax distance; attaching and any context change touching everything, light or weather rerun
 * the same update.
 */
package yo.lib.mp.gl.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/** A snowman that stands in winter only. */
public class SnowmanPart extends LandscapePart {
    public SnowmanPart(String name) {
        super(name);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light || delta.weather) update();
    }

    private void update() {
        // Before the part has its display object there is nothing to show or colour.
        if (dob == null) return;
        dob.setVisible(context.isWinter());
        setDistanceColorTransform(dob, getParallaxDistance());
    }
}
