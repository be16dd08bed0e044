/*
 * Strikes the bells through a pool over the given sound manager. setPlay starts a chain of events
 * in the scheduler: each hour's event rings the bells and then schedules the next hour. Turning
 * play off cancels every pending event, which ends the chain.
 */
package yo.lib.sound.town;

import app.sound.PoolSoundManager;
import app.sound.SoundManager;
import core.Dispatcher;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import yo.lib.mp.gl.sound.SoundEvent;
import yo.lib.mp.gl.sound.SoundScheduler;

/**
 * The town's clock striking the hours of the landscape's local time while it plays: at each full
 * hour, one bell for each hour on the dial.
 */
public class TownClockSoundController {
    private static final long HOUR_MS = 3600000L;
    private static final long STRIKE_INTERVAL_MS = 1500L;
    public float volumeFactor = 1f;
    private final LandscapeContext host;
    private final PoolSoundManager pool;
    private final SoundScheduler scheduler = new SoundScheduler();
    private boolean play;

    public TownClockSoundController(SoundManager soundManager, LandscapeContext host) {
        this.host = host;
        pool = new PoolSoundManager(soundManager);
    }

    public void setPlay(boolean play) {
        if (this.play == play) return;
        this.play = play;
        // Cancelling first drops a pending hour and any bells still to ring, so turning play back
        // on never leaves two chains running.
        scheduler.cancelAll();
        if (play) scheduleHour();
    }

    private void scheduleHour() {
        long time = host.getMoment().getLocalTime();
        // This rounds up to the next full hour: at 14:20 local time, next is 15:00 and the event
        // waits the 40 minutes between.
        long next = (time / HOUR_MS + 1) * HOUR_MS;
        // Hours since the epoch mod 12 give the dial hour. 15:00 gives 3, and both noon and
        // midnight give 0, which the next line turns into 12 strikes.
        int hour = (int) (next / HOUR_MS % 12);
        final int strikes = hour == 0 ? 12 : hour;
        scheduler.schedule(new SoundEvent(next - time) {
            @Override
            public void run(boolean cancelled) {
                if (cancelled) return;
                strike(strikes);
                scheduleHour();
            }
        });
    }

    private void strike(int count) {
        for (int i = 0; i < count; i++) {
            // Bell i waits i × 1.5 s, so three strikes sound at 0, 1.5 and 3 s.
            scheduler.schedule(new SoundEvent(i * STRIKE_INTERVAL_MS) {
                @Override
                public void run(boolean cancelled) {
                    if (!cancelled) pool.play("yolib/town_clock_bell", volumeFactor, 0f, 0);
                }
            });
        }
    }

    public void dispose() {
        setPlay(false);
        // the pool is stopped on the thread that it plays on
        Dispatcher.INSTANCE.getThread().post(pool::stop);
    }
}
