package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.TouchPoint;

/**
 * The sky of a landscape view: where the sun and the moon stand, on the stage, from the context.
 * The sun crosses from the left edge at six in the morning to the right edge at six in the
 * evening, as high above the horizon as its elevation; the moon stands opposite. Changes are told
 * on {@link #onChange} with a {@link SkyDelta}.
 */
public class Sky {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final float DISC_SIZE = 40f;
    public final Signal<DataEvent> onChange = new Signal<>();
    private final RenderTexture view;
    private final LandscapeContext context;
    private final EventListener<DataEvent> contextListener = e -> {
        LandscapeContextDelta delta = (LandscapeContextDelta) e.data;
        // Only full or light changes move the sun and moon; other context changes are ignored.
        if (!delta.all && !delta.light) return;
        SkyDelta skyDelta = new SkyDelta();
        skyDelta.all = delta.all;
        skyDelta.position = true;
        onChange.dispatch(new DataEvent("change", skyDelta));
    };

    public Sky(RenderTexture view, LandscapeContext context) {
        this.view = view;
        this.context = context;
        context.onChange.add(contextListener);
    }

    public LandscapeContext getContext() {
        return context;
    }

    public void getSunPoint(TouchPoint out) {
        place(0f, context.getSunElevation(), out);
    }

    public void getMoonPoint(TouchPoint out) {
        // Half a day ahead of the sun, at its negated elevation.
        place(0.5f, -context.getSunElevation(), out);
    }

    /** The diameter of the sun's and the moon's disc in the art; {@link #getScale} takes it to the stage. */
    public float getSunSize() {
        return DISC_SIZE * view.getVectorScale();
    }

    public float getMoonSize() {
        return getSunSize();
    }

    /** Stage pixels an art pixel. */
    public float getScale() {
        return view.getContent().distanceLocalToGlobal(1f);
    }

    /** The sun's colour: the light it gives. */
    public int getSunColor() {
        return context.light.getColor();
    }

    /** The diameter of the sun's and the moon's disc on the stage. */
    public float getSize() {
        return getSunSize() * getScale();
    }

    public void dispose() {
        context.onChange.remove(contextListener);
    }

    /** The sky seen in water: a reflection's source. */
    public static class Mirror {
        public final Sky sky;

        public Mirror(Sky sky) {
            this.sky = sky;
        }
    }

    private void place(float dayShift, double elevation, TouchPoint out) {
        // The fraction of the local day plus the shift. For example, 9:00 gives 0.375.
        float dayFraction = (context.getMoment().getLocalTime() % DAY) / (float) DAY + dayShift;
        float width = view.getLandscape().getDefinition().getWidth() * view.getVectorScale();
        float horizon = view.getLandscape().getDefinition().getManifest().getHorizonLevel() * view.getVectorScale();
        // The sun is at x 0 at 6:00 (fraction 0.25) and at full width at 18:00 (0.75); noon gives
        // width × 0.25 × 2 = width / 2. Java's % keeps the sign, so before 6:00 x is negative, off
        // the left edge.
        out.x = width * ((dayFraction - 0.25f) % 1f) * 2f;
        // 90° is the art's top and 0° the horizon, with negative elevations below it. A NaN
        // elevation is drawn at 45°.
        out.y = horizon * (1f - (float) (Double.isNaN(elevation) ? 45 : elevation) / 90f);
        // Converted in place from art pixels to stage coordinates.
        view.getContent().localToGlobal(out, out);
    }
}
