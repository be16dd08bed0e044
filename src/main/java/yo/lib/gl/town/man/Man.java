package yo.lib.gl.town.man;

import app.time.Ticker;
import graphics.gl.Projector;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SolidRect;
import rs.lib.mp.script.Script;

/**
 * A person of the town: a figure standing on its feet at (screenX, screenY), placed by the
 * projector from the street when it has one, that plays one script at a time on the town's ticker.
 */
public class Man extends DisplayObjectContainer {
    /** Places the man from the street's world; null keeps him where screenX and screenY say. */
    public Projector projector;
    /** Whether the man's drawing order follows his depth in the street. */
    public boolean isZOrderUpdateEnabled = true;
    private final Ticker ticker;
    private Script script;
    /**
     * A single listener instance, so the very object added to the ticker can be removed.
     */
    private final EventListener<Event> tickListener = e -> tick();

    public Man(Ticker ticker, int color, float width, float height) {
        this.ticker = ticker;
        SolidRect body = new SolidRect();
        body.name = "body";
        body.setColor(color);
        body.setSize(width, height);
        body.setX(-width / 2);
        // The body's bottom centre is the man's origin, so (x, y) is where his feet stand.
        body.setY(-height);
        addChild(body);
    }

    private void tick() {
        // Ticks before any script is set do nothing.
        if (script != null) script.tick(ticker.deltaMs);
    }

    public float getScreenX() {
        return getX();
    }

    public void setScreenX(float x) {
        setX(x);
    }

    public float getScreenY() {
        return getY();
    }

    public void setScreenY(float y) {
        setY(y);
    }

    /** Runs the script on the ticker, in place of the one before. */
    public void runScript(Script script) {
        // Only a running script is cancelled; a finished one is simply replaced.
        if (this.script != null && this.script.isRunning()) this.script.cancel();
        this.script = script;
        ticker.onTick.add(tickListener);
        script.start();
    }

    @Override
    public void dispose() {
        // The man leaves the ticker first, so no tick reaches a disposed man.
        ticker.onTick.remove(tickListener);
        if (script != null && script.isRunning()) script.cancel();
        script = null;
        super.dispose();
    }
}
