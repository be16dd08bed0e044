package clockdata;

/** The alarm module's content provider: its authority is set by the host. */
public class ClockProvider {
    private static String authority;

    public static void setAuthority(String value) {
        authority = value;
    }

    public static String getAuthority() {
        return authority;
    }
}
