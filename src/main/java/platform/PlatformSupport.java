package platform;

/** What the platform the app runs on offers: whether the app store's services are there. */
public class PlatformSupport {
    public final boolean storeServices;

    public PlatformSupport(boolean storeServices) {
        this.storeServices = storeServices;
    }
}
