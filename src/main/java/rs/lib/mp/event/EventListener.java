package rs.lib.mp.event;

/**
 * Listener of a {@link Signal}. A Java interface, so anonymous classes, Java lambdas and Kotlin
 * lambdas all fit.
 */
public interface EventListener<T> {
    /**
     * Called with whatever the signal dispatches, which may be null.
     */
    void onEvent(T event);
}
