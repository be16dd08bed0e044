package app.state;

import androidx.lifecycle.w_2;
import androidx.work.impl.utils.futures.SettableFuture;

import app.work.Operation;

/**
 * Forwards every state to an observable holder and settles a future once a Success or Failure
 * arrives.
 */
public class StateHolder implements Operation {
    private final w_2<State> state = new w_2<>();
    private final SettableFuture<State.Success> result = SettableFuture.create();

    public StateHolder() {
        applyState(INITIAL);
    }

    /**
     *  Update state to newState
     *
     */
    public void applyState(State newState) {
        // The observable is updated before the future, so observers see terminal states too.
        state.n(newState);

        if (newState instanceof State.Success) {
            result.set((State.Success)newState);
        }
        else if (newState instanceof State.Failure) {
            State.Failure s = (State.Failure)newState;
            result.setException(s.getThrowable());
        }
    }
}
