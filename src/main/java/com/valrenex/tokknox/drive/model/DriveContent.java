/*
 * Holds a drive's folders and items as a tree whose root is the folder "/". Paths are split on "/"
 * and walked one folder name per level: findFolder only reads, buildFolder creates missing levels,
 * and both match only nodes marked as folders. filter builds a new tree of new nodes around the
 * same item objects.
 */
package com.valrenex.tokknox.drive.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.Tree;

/**
 * The folder tree of a {@link Drive}. The root is the folder "/"; a folder's name is its path
 * segment. After Gson builds one, {@link #onDeserializedFromJson()} restores the parent links.
 */
public class DriveContent extends Tree<DriveItem> {

    public interface Filter {
        boolean apply(@NonNull Tree.Node<DriveItem> node);
    }

    /**
     * For Gson, which fills in the root.
     */
    private DriveContent() {
        super((Tree.Node<DriveItem>) null);
    }

    private DriveContent(@NonNull Tree.Node<DriveItem> root) {
        super(root);
    }

    public static DriveContent create() {
        // The root folder has no creator.
        return new DriveContent(new Tree.Node<>(newFolder("/", null)));
    }

    private static DriveItem newFolder(String name, String creatorId) {
        DriveItem item = new DriveItem();
        // Set through the package-private field, since DriveItem has no setter for it.
        item.folder = true;
        item.setName(name);
        item.setDisplayName(name);
        item.setCreatorId(creatorId);
        return item;
    }

    /**
     * The folder at the path (e.g. "/a/b"), or null when some level is missing.
     */
    public Tree.Node<DriveItem> findFolder(String path) {
        Tree.Node<DriveItem> node = getRoot();
        // Empty segments are skipped, so "/a/b", "a/b" and "a//b/" all walk a, then b, while "/"
        // or "" returns the root; path must not be null.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                node = findChildFolder(node, segment);
                if (node == null) {
                    // Stops at the first missing level and returns null.
                    break;
                }
            }
        }
        return node;
    }

    /**
     * The folder at the path, made with every missing level on the way.
     */
    public Tree.Node<DriveItem> buildFolder(String path, String creatorId) {
        Tree.Node<DriveItem> node = getRoot();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                Tree.Node<DriveItem> child = findChildFolder(node, segment);
                if (child == null) {
                    // A missing level gets the given creator; for example buildFolder("/a/b", id)
                    // on a tree holding only /a adds b under a.
                    child = new Tree.Node<>(newFolder(segment, creatorId));
                    node.addChild(child);
                }
                node = child;
            }
        }
        return node;
    }

    private static Tree.Node<DriveItem> findChildFolder(Tree.Node<DriveItem> parent, String name) {
        if (parent.hasChildren()) {
            for (Tree.Node<DriveItem> child : parent.getChildren()) {
                // Non-folder items never match, even with the same name; among same-named folders
                // the first child wins.
                if (child.getData().isFolder() && name.equals(child.getData().getName())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * A copy holding the root and, below it, the nodes the filter keeps (with what they hold).
     */
    public DriveContent filter(@NonNull Filter filter) {
        // The root is always kept whatever the filter says of it, and its DriveItem is the same
        // object as in this tree.
        Tree.Node<DriveItem> root = new Tree.Node<>(getRoot().getData());
        copyChildren(getRoot(), root, filter);
        return new DriveContent(root);
    }

    private static void copyChildren(Tree.Node<DriveItem> from, Tree.Node<DriveItem> to, Filter filter) {
        if (from.hasChildren()) {
            for (Tree.Node<DriveItem> child : from.getChildren()) {
                // A rejected node drops its whole subtree, since the recursion only goes into kept
                // nodes.
                if (filter.apply(child)) {
                    Tree.Node<DriveItem> copy = new Tree.Node<>(child.getData());
                    to.addChild(copy);
                    copyChildren(child, copy, filter);
                }
            }
        }
    }

    public DriveContent shallowCopy() {
        return new DriveContent(getRoot().shallowCopy());
    }
}
