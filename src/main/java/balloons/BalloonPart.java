package balloons;

import floating.FloatingObjectParams;
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import timer.DelayTimer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Hot-air balloons that fly by day in dry weather with little wind: from their base x they drift
 * with the wind across the floating area that the landscape's {@link FloatingObjectParams} gives,
 * starting again at its left end.
 */
public class BalloonPart extends LandscapePart {
    /** Wind above which balloons stay on the ground, in metres a second. */
    private static final float MAX_WIND = 8f;
    public final String groundName;
    /** Where a balloon starts again after it has flown off the landscape; null for the floating area's start. */
    public BalloonPositioner positioner;
    /** The content y that a balloon starting again rises from, NaN to start where the art has it. */
    private float groundY = Float.NaN;
    private float artY = Float.NaN;
    private float baseX = Float.NaN;
    /** The width in pixels that the balloons drift across when no floating area is given. */
    private float size = Float.NaN;
    /**
     * A 50 ms timer paired with drift(0.05f): each tick advances the balloon by the tick's real
     * length.
     */
    private final DelayTimer timer = new DelayTimer(50);
    private final EventListener<Event> tick = e -> drift(0.05f);

    public BalloonPart(String name, String groundName) {
        super(name);
        this.groundName = groundName;
        timer.onTick.add(tick);
    }

    public void setBaseX(float x) {
        baseX = x;
    }

    public void setGroundY(float y) {
        groundY = y;
    }

    public void setSize(float size) {
        this.size = size;
    }

    @Override
    protected void doAttach() {
        if (dob == null) return;
        // With no base x set, the balloon keeps the x the art gives it.
        if (!Float.isNaN(baseX)) dob.setX(baseX);
        // The art's y at attach is the flying height that a restarted balloon rises back to.
        artY = dob.getY();
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Only light, weather, wind or full changes can change whether balloons fly.
        if (dob != null && (delta.all || delta.light || delta.weather || delta.wind)) update();
    }

    @Override
    protected void doPlay(boolean play) {
        timer.setRunning(play);
    }

    @Override
    protected void doDispose() {
        timer.dispose();
    }

    private void update() {
        double elevation = context.getSunElevation();
        float wind = context.getWindSpeed();
        // An unknown sun elevation or wind does not ground the balloons; only night, precipitation
        // or wind of 8 m/s and up does.
        boolean fly = (Double.isNaN(elevation) || elevation > 0)
            && !context.getWeather().sky.precipitation.have()
            && (Float.isNaN(wind) || wind < MAX_WIND);
        dob.setVisible(fly);
        FloatingObjectParams params = findParams();
        setDistanceColorTransform(dob, params != null && !Float.isNaN(params.distance) ? params.distance : getParallaxDistance());
    }

    private void drift(float seconds) {
        // A hidden balloon does not drift.
        if (!dob.isVisible()) return;
        FloatingObjectParams params = findParams();
        float wind = context.getWindSpeed();
        float vs = getVectorScale();
        // With wind 4, speed 2 (no params) and vector scale 1, each 0.05 s tick moves the balloon
        // 0.4 px, which is 8 px a second. Unknown wind counts as 0.5.
        float speed = params != null && !Float.isNaN(params.speed) ? params.speed * 20f : 2f;
        float x = dob.getX() + (Float.isNaN(wind) ? 0.5f : wind) * speed * vs * seconds;
        if (positioner != null) {
            // Past the view's right edge the positioner picks a new x. With groundY set, the
            // balloon drops to the ground and rises 10 px a second, times vs, until it reaches
            // artY.
            if (x > getView().getWidth()) {
                x = positioner.nextX();
                if (!Float.isNaN(groundY)) dob.setY(groundY);
            }
            // rising from the ground to its height
            if (dob.getY() > artY) dob.setY(Math.max(artY, dob.getY() - 10f * vs * seconds));
        } else if (params != null && x > params.maxPoint.x * vs) x = params.minPoint.x * vs;
        else if (params == null && !Float.isNaN(size) && x > size) x = Float.isNaN(baseX) ? 0f : baseX;
        dob.setX(x);
    }

    private FloatingObjectParams findParams() {
        if (parent == null) return null;
        // The first FloatingObjectParams among the parent's children is used.
        for (LandscapePart part : parent.getChildren()) {
            if (part instanceof FloatingObjectParams) return (FloatingObjectParams) part;
        }
        return null;
    }

    /** Picks the x (content pixels) where the balloons start again. */
    public abstract static class BalloonPositioner {
        protected final BalloonPart part;

        public BalloonPositioner(BalloonPart part) {
            this.part = part;
        }

        public abstract float nextX();
    }
}
