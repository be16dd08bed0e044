package natives;

/** Whether native code may be used on this device. */
public class NativeConfig {
    /**
     * Public and writable, so any code may turn it off at run time. It is true by default.
     */
    public static boolean enabled = true;
}
