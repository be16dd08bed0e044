package config;

import android.net.Uri;

import files.FileHelper;
import media.MediaHelper;
import notification.NotificationController;
import platform.PlatformSupport;
import share.ShareHelper;

/** The services the host gives the library code. */
public class LibConfig {
    /**
     * All of these are null, and useScopedStorage false, until the host sets them. They must be
     * set before library code reads them.
     */
    public static ActivityControllerFactory activityControllerFactory;
    public static UriProvider uriProvider;
    public static String fileProviderAuthority;
    public static boolean useScopedStorage;
    public static FileHelper fileHelper;
    public static ShareHelper shareHelper;
    public static PlatformSupport platformSupport;
    public static MediaHelper mediaHelper;
    public static NotificationController notificationController;

    /** Gives the content URI other apps can read a file of the app's by. */
    public interface UriProvider {
        Uri resolve(String name);
    }
}
