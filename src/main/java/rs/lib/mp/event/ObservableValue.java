package rs.lib.mp.event;

/** A value that dispatches {@link #onChange} with the new value when it changes. */
public class ObservableValue<T> {
    public final Signal<T> onChange = new Signal<>();
    private T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The value, which must be set. */
    public T requireValue() {
        if (value == null) throw new IllegalStateException("Required value was null.");
        return value;
    }

    public void setValue(T value) {
        // The same reference or an equal value dispatches nothing; null set twice is silent too.
        if (value == this.value || (value != null && value.equals(this.value))) return;
        this.value = value;
        // The field is set first, so listeners calling getValue see the new value.
        onChange.dispatch(value);
    }

    public void addListener(EventListener<T> listener) {
        onChange.add(listener);
    }

    public void removeListener(EventListener<T> listener) {
        onChange.remove(listener);
    }

    public void dispose() {
        // Only the listeners go; the value is kept.
        onChange.removeAll();
    }
}
