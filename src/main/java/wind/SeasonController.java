package wind;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import timer.DelayTimer;

/**
 * The landscape's wind: the weather's wind speed, gusting up and down around it while the
 * landscape plays. Each change of the speed is told on {@link #onChange}.
 */
public class SeasonController {
    /** How far a gust goes above or below the mean speed, as a part of it. */
    private static final float GUST = 0.3f;
    public final Signal<Object> onChange = new Signal<>();
    private LandscapeContext context;
    private float speed;
    private double phase;
    /**
     * There are ten ticks a second, and each moves the gust on by 0.1 s.
     */
    private final DelayTimer timer = new DelayTimer(100);
    private final EventListener<Event> tick = e -> gust(0.1);
    private final EventListener<DataEvent> contextListener = e -> {
        LandscapeContextDelta delta = (LandscapeContextDelta) e.data;
        // A change of the wind takes the new mean at once without moving the gust phase.
        if (delta.all || delta.wind) gust(0);
    };

    public SeasonController() {
        timer.onTick.add(tick);
    }

    public void attach(LandscapeContext context) {
        this.context = context;
        context.onChange.add(contextListener);
        // The first speed is taken at once, before any tick.
        gust(0);
    }

    /** Metres a second, 0 when the weather tells no wind. */
    public float getSpeed() {
        return speed;
    }

    /**
     * Attach before playing: gust reads the context on every tick.
     */
    public void setPlay(boolean play) {
        timer.setRunning(play);
    }

    public void dispose() {
        timer.dispose();
        // The null check lets dispose run on a controller that was never attached.
        if (context != null) context.onChange.remove(contextListener);
    }

    /** Moves the gust on by the seconds and takes the speed from the weather's. */
    void gust(double seconds) {
        phase += seconds;
        float mean = context.getWindSpeed();
        // A NaN wind speed counts as calm, so the speed stays 0.
        if (Float.isNaN(mean)) mean = 0f;
        // The product of the two sines lies in [-1, 1], so a mean of 10 swings between 7 and 13.
        float value = mean * (1f + GUST * (float) (Math.sin(phase * 1.3) * Math.sin(phase * 0.37)));
        // An unchanged speed, such as any speed while the wind is calm, tells no listener.
        if (value == speed) return;
        speed = value;
        onChange.dispatch(null);
    }
}
