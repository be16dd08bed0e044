package rs.lib.mp.file;

import java.io.File;

/** A file or directory of the local file system, named by its path. */
public class RsFile {
    private final File file;

    public RsFile(String path) {
        // Kept as given, relative paths too; nothing is checked until used.
        file = new File(path);
    }

    public RsFile(String dir, String name) {
        file = new File(dir, name);
    }

    public String getPath() {
        return file.getPath();
    }

    /** The last part of the path. */
    public String baseName() {
        return file.getName();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean delete() {
        // File.delete fails on a non-empty directory; FileUtil.deleteDirectory empties it first.
        return file.delete();
    }

    /**
     * Package-private, so only the file helpers reach the File.
     */
    File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return getPath();
    }
}
