/*
 * Checks how the task classes combine and finish. CompositeTask runs successive children in order
 * and stops at the first error unless a child may fail, and a cancelled child cancels the parent
 * and its siblings. TimeoutTask stops waiting once its time has passed. ManualTask children hold a
 * run open until done or cancel is called, and timing is driven by idling the Robolectric main
 * looper.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final List<String> log = new ArrayList<>();

    /**
     * Builds a task that logs its name when it runs. When given an error it finishes with it
     * through errorFinish; with null, doRun just returns.
     */
    private Task step(String name, RsError error) {
        return new Task() {
            @Override
            protected void doRun() {
                log.add(name);
                if (error != null) errorFinish(error);
            }
        };
    }

    @Test
    public void compositeRunsSuccessiveChildrenInOrderAndFinishesWithTheFirstError() {
        RsError failure = new RsError("error", "second failed");
        CompositeTask composite = new CompositeTask();
        ManualTask first = new ManualTask();
        Task third = step("third", null);
        composite.add(first, false, "successive");
        composite.add(step("second", failure), false, "successive");
        composite.add(third, false, "successive");
        composite.onFinishSignal.add(e -> log.add("finished"));

        composite.start();
        assertTrue("the second waits for the first", log.isEmpty());
        // The log is checked right after done without idling, so the composite starts the next
        // child synchronously when the first one finishes.
        first.done();

        assertEquals(List.of("second", "finished"), log);
        assertSame(failure, composite.getError());
        assertFalse(composite.isSuccess());
        assertFalse("the third never starts", third.isStarted());
    }

    @Test
    public void childThatMayFailLetsTheOthersFinish() {
        CompositeTask composite = new CompositeTask();
        // The true argument marks this child as allowed to fail. Its error does not finish the
        // composite, which stays running until b is done and then succeeds.
        composite.add(step("a", new RsError("error", "a failed")), true);
        ManualTask b = new ManualTask();
        composite.add(b);
        composite.start();
        assertTrue(composite.isRunning());
        b.done();
        assertTrue(composite.isSuccess());
    }

    @Test
    public void cancelledChildCancelsTheParentAndItsOtherChildren() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        composite.add(a);
        composite.add(b);
        composite.start();
        // Cancelling one child is enough: the composite and the still-running b both end up
        // cancelled.
        a.cancel();
        assertTrue(composite.isCancelled());
        assertTrue(b.isCancelled());
    }

    @Test
    public void timeoutTaskStopsWaitingAfterItsTime() {
        ManualTask slow = new ManualTask();
        TimeoutTask timeout = new TimeoutTask(3000, slow);
        timeout.start();
        // At 2900 of 3000 ms the task still runs. 200 ms more crosses the limit, and it then
        // finishes as a success with timedOut set while the slow task keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(timeout.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(timeout.isSuccess());
        assertTrue(timeout.timedOut);
        assertTrue("the task goes on by itself", slow.isRunning());
    }
}
