package rs.lib.mp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File system operations. */
public final class FileUtil {
    private FileUtil() {
    }

    /** Deletes a directory with all it holds; true when it is gone. */
    public static boolean deleteDirectory(RsFile dir) {
        // Also true when the directory did not exist.
        return delete(dir.getFile());
    }

    /**
     * Copies the files and directories at the relative paths from srcDir to the same relative
     * paths under dstDir; false when any of them is missing or can't be copied.
     */
    public static boolean copy(File srcDir, File dstDir, String[] relativePaths) {
        boolean ok = true;
        for (String path : relativePaths) {
            // The copy comes before && ok, so one failure does not stop the rest from being
            // copied.
            ok = copy(new File(srcDir, path), new File(dstDir, path)) && ok;
        }
        return ok;
    }

    private static boolean copy(File src, File dst) {
        if (src.isDirectory()) {
            // An existing directory at dst is reused, and the copy merges into it.
            if (!dst.isDirectory() && !dst.mkdirs()) return false;
            String[] names = src.list();
            // Null when src cannot be listed, counted as a failure.
            if (names == null) return false;
            // The children's names serve as paths relative to src and dst.
            return copy(src, dst, names);
        }
        if (!src.isFile()) return false;
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        // An existing file at dst is overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // The children's results are not checked; the final test on the file decides.
            for (File child : children) delete(child);
        }
        // True when the file is gone, including when it never existed.
        return file.delete() || !file.exists();
    }
}
