package yo.lib.gl.town.house;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObjectContainer;
import time.TimeUtils;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * A house of the town at its path in the art: its rooms are added by {@link #doAddRooms} on the
 * first attach, and their windows light up after dark while the rooms' people are up, by the
 * hour of the landscape's moment.
 */
public abstract class SimpleHousePart extends LandscapePart {
    public final House house = new House();
    private final float vectorScale;

    public SimpleHousePart(String path, float vectorScale) {
        super(path);
        this.vectorScale = vectorScale;
    }

    /** The scale of the house's art: vector units to content pixels. */
    @Override
    public float getVectorScale() {
        return vectorScale;
    }

    protected abstract void doAddRooms();

    @Override
    protected void doStart() {
        // Rooms are added on start, so they exist before an attach lights their windows.
        doAddRooms();
    }

    @Override
    protected void doAttach() {
        // Panes are looked up among the art's children, so only container art gets windows. The
        // update runs either way.
        if (dob instanceof DisplayObjectContainer) house.attach((DisplayObjectContainer) dob, vectorScale);
        update();
    }

    @Override
    protected void doDetach() {
        house.detach();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Lighting depends only on the hour and the light, so only these changes redo it.
        if (delta.all || delta.light || delta.moment != null && delta.moment.astro) update();
    }

    private void update() {
        if (dob != null) setDistanceColorTransform(dob, getDistance());
        // The local hour of the landscape's moment, on the same 0 to 24 scale as the rooms' hours.
        float hour = TimeUtils.getHoursOfDay(context.getMoment().getLocalTime());
        house.update(hour, context.light.isOn());
    }
}
