package scene;

/** How scenes are built: in test mode they skip what only a device shows. */
public class SceneConfig {
    /**
     * One static flag shared by every scene; it is off by default.
     */
    public static boolean testMode = false;
}
