/*
 * Checks that StateHolder, given a FAILURE operation state, publishes that state and completes its
 * result future exceptionally with the failure's throwable.
 */
package app.state;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.work.Operation;
import java.util.concurrent.ExecutionException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateHolderTest {

    @Test
    public void failureSettlesTheResultWithItsThrowableAndShowsTheState() throws Exception {
        StateHolder holder = new StateHolder();
        // The result must still be pending before any state is applied.
        assertTrue(!holder.getResult().isDone());
        IllegalStateException cause = new IllegalStateException("no");
        Operation.State.FAILURE failure = new Operation.State.FAILURE(cause);
        holder.applyState(failure);
        // Runs any main-looper work that applyState queued, so the state read below reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(failure, holder.getState().getValue());
        try {
            holder.getResult().get();
            // get is expected to throw an ExecutionException that wraps the cause, so a normal
            // return fails the test.
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
    }
}
