/*
 * Holds process-wide mutable delay values in static fields: three set to 10000, and a last-delay
 * starting at zero.
 */
package app.state;

public final class DelayConfig {
    public static final DelayConfig INSTANCE = new DelayConfig();

    public static long shortDelay = 10000;
    public static long mediumDelay = 10000;
    public static long longDelay = 10000;

    public static long lastDelay = 0L;

    private DelayConfig() {}
}
