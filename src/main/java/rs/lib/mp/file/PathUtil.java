package rs.lib.mp.file;

/** Path text helpers. */
public final class PathUtil {
    private PathUtil() {
    }

    /** The extension of the path's last part, without the dot, or null when it has none. */
    public static String getExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // Null for "a/.hidden", "a/b.", names with no dot, and "a.b/c", whose dot is before the
        // slash.
        if (dot <= slash + 1 || dot == path.length() - 1) return null;
        return path.substring(dot + 1);
    }
}
