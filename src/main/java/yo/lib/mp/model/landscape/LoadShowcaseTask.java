package yo.lib.mp.model.landscape;

/** The landscape showcase: the app version that introduced it, and the one the app was installed at. */
public class LoadShowcaseTask {
    public static int ourShowcaseIntroductionVersionCode = -1;
    public static int ourInstallVersionCode = -1;
}
