package garland;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import newyear.NewYearTreePart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/** A garland hung for the New Year holidays, shining at night and dark by day. */
public class GarlandPart extends LandscapePart {
    public GarlandPart(String name) {
        super(name);
    }

    @Override
    protected void doAttach() {
        // Shown or hidden at attach, without waiting for a context change.
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Only a full change or a light change updates it; other changes leave it as it is.
        if (delta.all || delta.light) update();
    }

    private void update() {
        // Nothing to do until the part has its display object.
        if (dob == null) return;
        dob.setVisible(NewYearTreePart.isNewYear(context));
        setDistanceColorTransform(dob, getParallaxDistance(), "light");
    }
}
