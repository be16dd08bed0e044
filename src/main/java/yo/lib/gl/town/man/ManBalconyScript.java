package yo.lib.gl.town.man;

import rs.lib.mp.script.Script;

/**
 * A man's stay on a balcony: he walks out from startX to endX, stands looking at the town for a
 * while, walks back and is done.
 */
public class ManBalconyScript extends Script {
    /** Content pixels a second. */
    private static final float SPEED = 20f;
    public int startX;
    public int endX;
    private final Man man;
    private long standMs;
    private int phase;

    public ManBalconyScript(Man man) {
        this.man = man;
    }

    @Override
    protected void doStart() {
        phase = 0;
        // He stands between 5 and 15 seconds.
        standMs = 5000 + (long) (Math.random() * 10000);
        man.setScreenX(startX);
    }

    @Override
    protected void doTick(long deltaMs) {
        if (phase == 1) {
            standMs -= deltaMs;
            // Leftover time is dropped, and the walk back starts on the next tick.
            if (standMs <= 0) phase = 2;
            return;
        }
        float target = phase == 0 ? endX : startX;
        // The speed scales with the man. At scale 0.5, a 16 ms tick steps 20 × 0.5 × 16 / 1000 =
        // 0.16 pixels.
        float step = SPEED * man.getScale() * deltaMs / 1000f;
        float x = man.getScreenX();
        // Clamped so he stops exactly on the target, never past it.
        x = x < target ? Math.min(target, x + step) : Math.max(target, x - step);
        man.setScreenX(x);
        // After the clamp x equals the target exactly, so this comparison ends the walk.
        if (x != target) return;
        if (phase == 0) phase = 1;
        else finish();
    }
}
