package media;

/** Media the app plays or shows. */
public class MediaHelper {
}
