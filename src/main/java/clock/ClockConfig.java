package clock;

/** Whether the alarm clock is offered. */
public class ClockConfig {
    /**
     * Off unless the host turns it on.
     */
    public static boolean enabled = false;
}
