package wallpaper;

/** Whether the live wallpaper is offered. */
public class WallpaperConfig {
    /**
     * This is static and false by default, so the wallpaper stays off unless code sets it.
     */
    public static boolean enabled = false;
}
