/*
 * Abstract holder for a value of type T, with ready and active flags and an observable
 * stateChanged flag that starts as false; subclasses supply update.
 */
package app.state;

import rs.lib.mp.event.ObservableValue;

public abstract class BaseState<T> {

    private T value;
    private boolean ready;

    public final boolean isReady() {
        return ready;
    }

    public ObservableValue<Boolean> stateChanged = new ObservableValue<>(false);

    private boolean active;

    public abstract void update();

    public final T getValue() {
        return value;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setValue(T value) {
        this.value = value;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
