/*
 * Checks that DelayTimer ticks on the main looper only after its delay, stops after its repeat
 * count, and restarts its countdown after reset. Time is advanced with the Robolectric idleFor
 * helper, and each tick records its thread.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayTimerTest {
    private final List<Thread> ticks = new ArrayList<>();

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksOnTheMainLooperAfterItsDelayAndNotBefore() {
        // The assertions read the arguments as a 1000 ms delay and two ticks in all.
        DelayTimer timer = new DelayTimer(1000, 2);
        timer.onTick.add(e -> ticks.add(Thread.currentThread()));
        timer.start();
        idleFor(999);
        assertEquals(0, ticks.size());
        // The first tick comes at exactly 1000 ms, not at 999. After 5000 ms more the count is
        // still 2 and the timer has stopped.
        idleFor(1);
        assertEquals(List.of(Looper.getMainLooper().getThread()), ticks);
        idleFor(5000);
        assertEquals("stops after its repeat count", 2, ticks.size());
        assertFalse(timer.isRunning());
    }

    @Test
    public void resetStartsTheCountdownOver() {
        DelayTimer timer = new DelayTimer(1000, 1);
        timer.onTick.add(e -> ticks.add(Thread.currentThread()));
        timer.start();
        idleFor(800);
        // Reset at 800 ms followed by start moves the tick to 800 + 1000 = 1800 ms. At 1600 ms
        // nothing has fired; at 1800 ms one tick has.
        timer.reset();
        timer.start();
        idleFor(800);
        assertEquals(0, ticks.size());
        idleFor(200);
        assertEquals(1, ticks.size());
    }
}
