package smoke;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import timer.DelayTimer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Smoke from a chimney at (offsetX, offsetY) in vector units: puffs (the tree's "smoke_puff")
 * that rise at the speed, fade from the alpha and lean with the wind, while the landscape plays
 * and it is cold enough to heat (below 15 degrees, or when the weather does not tell).
 */
public class ChimneySmoke extends LandscapePart {
    private static final int PUFF_COUNT = 4;
    public float offsetX;
    public float offsetY;
    /** The part of its way that a puff rises in a tick. */
    public float speed = 0.1f;
    public float alpha = 1f;
    /** The size of the smoke column, 1 as drawn. */
    public float scale = 1f;
    private final List<DisplayObject> puffs = new ArrayList<>();
    private DisplayObjectContainer smoke;
    private float time;
    private final DelayTimer timer = new DelayTimer(100);
    private final EventListener<Event> tick = e -> rise();

    public ChimneySmoke(float distance) {
        super(null, "chimneySmoke");
        setDistance(distance);
        timer.onTick.add(tick);
    }

    @Override
    protected void doAttach() {
        smoke = new DisplayObjectContainer();
        smoke.name = "chimneySmoke";
        smoke.setX(offsetX * getVectorScale());
        smoke.setY(offsetY * getVectorScale());
        smoke.setScale(scale);
        for (int i = 0; i < PUFF_COUNT; i++) {
            DisplayObject puff = buildDobForKeyOrNull("smoke_puff");
            // Stops at the first missing puff; with none, the smoke is empty and rise loops over
            // nothing.
            if (puff == null) break;
            puffs.add(puff);
            smoke.addChild(puff);
        }
        getContainer().addChild(smoke);
        update();
        // Run once here, so the puffs are spread up the column before the first tick instead of
        // all sitting at the chimney.
        rise();
    }

    @Override
    protected void doDetach() {
        timer.stop();
        smoke.dispose();
        // The list is emptied too, so the next attach builds fresh puffs rather than adding to old
        // ones.
        puffs.clear();
    }

    @Override
    protected void doDispose() {
        // The timer lives across attaches and is disposed only with the part.
        timer.dispose();
    }

    @Override
    protected void doPlay(boolean play) {
        timer.setRunning(play);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light || delta.weather) update();
    }

    private void update() {
        float temperature = context.getWeather().temperature.getValue();
        // A NaN temperature (no reading) still shows smoke; 15 degrees and above hides it.
        smoke.setVisible(Float.isNaN(temperature) || temperature < 15f);
        setDistanceColorTransform(smoke, getDistance());
    }

    /** Each puff a step higher, bigger and fainter; one at the top starts again at the chimney. */
    private void rise() {
        time += speed;
        float wind = context.getWindSpeed();
        // Wind is capped at 15, so the drift tops out at 15 * 4 = 60 units over a puff's life; no
        // wind reading means no lean.
        float lean = Float.isNaN(wind) ? 0f : Math.min(wind, 15f) * 4f;
        float vs = getVectorScale();
        for (int i = 0; i < puffs.size(); i++) {
            // The puffs are spread evenly; with four at time 0.3 they sit at 0.3, 0.55, 0.8 and
            // 0.05.
            float t = (time + i / (float) puffs.size()) % 1f;
            DisplayObject puff = puffs.get(i);
            // Over t from 0 to 1 a puff rises 60 units, doubles in size and fades to nothing.
            puff.setY(-t * 60f * vs);
            puff.setX(t * lean * vs);
            puff.setScale(1f + t);
            puff.setAlpha(alpha * (1f - t));
        }
    }
}
