package files;

import java.io.File;
import java.nio.file.Files;

/** A file or directory of a file tree on disk, with its children found by name or by path. */
public class FileNode {
    private final File file;

    public FileNode(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** A symbolic link, whatever it points at. */
    public boolean isLink() {
        // Does not follow the link: true even when the target is a directory or is gone, while
        // isDirectory follows it.
        return Files.isSymbolicLink(file.toPath());
    }

    /** The children, sorted by name; null when this is not a directory or cannot be read. */
    public FileNode[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) return null;
        // File sorts by its path, so children of one directory come in name order, with the
        // platform's case rules.
        java.util.Arrays.sort(files);
        FileNode[] nodes = new FileNode[files.length];
        for (int i = 0; i < files.length; i++) {
            nodes[i] = new FileNode(files[i]);
        }
        return nodes;
    }

    /** The direct child of exactly this name, or null. */
    public FileNode getChild(String name) {
        // Lists and sorts the whole directory on each call, so a path walk costs one listing a
        // step.
        FileNode[] children = getChildren();
        if (children == null) return null;
        for (FileNode child : children) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    /** The node at a relative path of names separated by "/", or null when a step is missing. */
    public FileNode findNodeByPath(String path) {
        FileNode node = this;
        for (String name : path.split("/")) {
            // Empty steps are skipped: "a//b/" finds the same node as "a/b", and an empty path
            // gives this node.
            if (name.isEmpty()) continue;
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }
}
