package yo.lib.mp.gl.sound;

import app.sound.PoolSoundManager;

/** A landscape's sound that follows its world: {@link #update} after each change. */
public abstract class SoundController {
    protected final SoundContext soundContext;
    protected final PoolSoundManager pool;

    public SoundController(SoundContext soundContext) {
        this.soundContext = soundContext;
        // The context's one pool: every controller of a context plays short sounds through it.
        pool = soundContext.pool;
    }

    public abstract void update();
}
