package yo.lib.mp.gl.landscape.parts;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import timer.DelayTimer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * A flock of birds of a species that flies across the sky above the ground object in daylight
 * and dry weather, while the landscape plays.
 */
public class BirdsPart extends LandscapePart {
    /** Vector units a second. */
    private static final float SPEED = 40f;
    public String species = "crow";
    public final String groundName;
    private final float area;
    private float vectorHeight;
    private float baseY;
    private final DelayTimer timer = new DelayTimer(40);
    /**
     * Each tick flies the flock 0.04 s on, whatever time has actually passed.
     */
    private final EventListener<Event> tick = e -> fly(0.04f);

    public BirdsPart(float area, String name, String groundName) {
        super(name);
        this.area = area;
        this.groundName = groundName;
        timer.onTick.add(tick);
    }

    public float getVectorHeight() {
        return vectorHeight;
    }

    /** Where the flock's height is counted from, below the ground object's top, in vector units. */
    public void setBaseY(float value) {
        baseY = value;
    }

    /** How high above the ground object the birds fly. */
    public void setVectorHeight(float value) {
        vectorHeight = value;
    }

    @Override
    protected void doAttach() {
        // A part with no art does nothing.
        if (dob == null) return;
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (dob != null && (delta.all || delta.light || delta.weather)) update();
    }

    @Override
    protected void doPlay(boolean play) {
        // Runs only while playing and only when there is art to move.
        timer.setRunning(play && dob != null);
    }

    @Override
    protected void doDispose() {
        timer.dispose();
    }

    private void update() {
        double elevation = context.getSunElevation();
        // A NaN elevation counts as day.
        boolean day = Double.isNaN(elevation) || elevation > 0;
        dob.setVisible(day && !context.getWeather().sky.precipitation.have());
        rs.lib.mp.pixi.DisplayObject ground = find(getContainer(), groundName);
        // Counted from the ground object's y, and up by the height. For example, baseY 10,
        // vectorHeight 50 at scale 2 give ground y − 80. Without a ground object, y stays as it
        // was.
        if (ground != null) dob.setY(ground.getY() + (baseY - vectorHeight) * getVectorScale());
        setDistanceColorTransform(dob, area);
    }

    /** Moves the flock on, back to the left edge once it has crossed the view. */
    void fly(float seconds) {
        float x = dob.getX() + SPEED * getVectorScale() * seconds;
        // Past the art's right edge, the flock wraps back to x = 0.
        if (x > getLandscape().getDefinition().getWidth() * getVectorScale()) x = 0f;
        dob.setX(x);
    }
}
