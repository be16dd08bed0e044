package app.util;

import files.FileNode;
import java.util.ArrayList;
import java.util.List;

public class FileTreeUtils {

    /**
     * Looks for a direct child of the provided node with the provided name. If no exact match is
     * found, a child of the requested type whose lower-cased name equals the name is returned.
     *
     * @param node          the parent node
     * @param name          the name of the child to find
     * @param isDirectory   true to find a directory with the name, false to find a file with the name
     * @return              the matching child, or null if no child matches
     */
    private static FileNode findNodeInTree(FileNode node, String name, boolean isDirectory) {
        // An exact-name match wins even if its type differs from isDirectory.
        FileNode returnNode = node.getChild(name);
        if (returnNode != null) {
            return returnNode;
        }

        // Exact match not found - find a node with the same name and same type (file or directory)
        for (FileNode child : node.getChildren()) {
            // Only the child's name is lower-cased, so the argument must already be lower case or
            // this fallback never matches.
            if (child.isDirectory() == isDirectory && child.getName().toLowerCase().equals(name)) {
                return child;
            }
        }

        return null;
    }

    public static FileNode findFileByName(FileNode node, String name) {
        return findNodeInTree(node, name, false);
    }

    public static FileNode findDirectoryByName(FileNode node, String name) {
        return findNodeInTree(node, name, true);
    }

    /**
     * Collects the files, not directories, whose names end in "." plus extension; links are
     * skipped and a null child array gives an empty list.
     */
    public static List<FileNode> listFilesByExtension(FileNode node, String extension) {
        List<FileNode> fileList = new ArrayList<>();
        FileNode[] children = node.getChildren();
        if (children == null) {
            return fileList;
        }

        String namePostfix = "." + extension;
        for (FileNode childNode : children) {
            if (childNode.isLink()) {
                continue;
            }

            String name = childNode.getName();
            if (childNode.isDirectory() || !name.endsWith(namePostfix)) {
                continue;
            }

            fileList.add(childNode);
        }
        return fileList;
    }

    /**
     * Lookup order is exact child, then a link whose lower-cased name equals name, then a path
     * search. Only links take part in the case-insensitive step.
     */
    public static FileNode findNodeByName(FileNode ownerNode, String name) {
        FileNode returnNode = ownerNode.getChild(name);
        if (returnNode != null) {
            return returnNode;
        }

        for (FileNode child : ownerNode.getChildren()) {
            if (child.isLink() && child.getName().toLowerCase().equals(name)) {
                returnNode = child;
                break;
            }
        }
        if (returnNode == null) {
            returnNode = ownerNode.findNodeByPath(name);
        }
        return returnNode;
    }
}
