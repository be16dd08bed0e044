/*
 * Reports an operation's progress in two forms: as observable LiveData, and as a future of the
 * final outcome. The constructor posts IN_PROGRESS. applyState posts each new state, completes the
 * future on SUCCESS and fails it with the state's throwable on FAILURE. Other states only update
 * the LiveData.
 */
package app.state;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.utils.futures.SettableFuture;

import androidx.work.Operation;

import com.google.common.util.concurrent.ListenableFuture;

public class StateHolder implements Operation {
    private final MutableLiveData<State> state = new MutableLiveData<>();
    private final SettableFuture<State.SUCCESS> result = SettableFuture.create();

    public StateHolder() {
        applyState(IN_PROGRESS);
    }

    /**
     *  Update state to newState
     *
     */
    public void applyState(State newState) {
        // postValue delivers on the main thread later, so quick successive posts can merge and
        // observers may only see the last one.
        state.postValue(newState);

        if (newState instanceof State.SUCCESS) {
            // Only the first completion of the future takes effect; later SUCCESS or FAILURE
            // states still update the LiveData.
            result.set((State.SUCCESS)newState);
        }
        else if (newState instanceof State.FAILURE) {
            State.FAILURE s = (State.FAILURE)newState;
            result.setException(s.getThrowable());
        }
    }

    @Override
    public LiveData<State> getState() {
        return state;
    }

    @Override
    public ListenableFuture<State.SUCCESS> getResult() {
        return result;
    }
}
