package platform;

/** What the platform the app runs on offers the library code. */
public class PlatformSupport {
}
