/*
 * Reserved landscape ids: a real default id with its version, and three special ids that start
 * with '#'.
 */
package yo.lib.mp.model.landscape;

public final class LandscapeConstantKt {
    public final static String ID_LANDSCAPE_DEFAULT = "com.yowindow.village";
    public final static int LANDSCAPE_DEFAULT_VERSION = 1;

    public final static String ID_LANDSCAPE_GLOBAL = "#global";

    public final static String ID_LANDSCAPE_RANDOM = "#random";

    public final static String ID_TEMP = "#temp";
}
