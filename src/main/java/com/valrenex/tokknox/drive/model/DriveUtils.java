package com.valrenex.tokknox.drive.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.Tree;

public class DriveUtils {

    private DriveUtils() {
    }

    /**
     * "/" for the root, else the folder names from the root down, e.g. "/a/b".
     */
    public static String getFullPath(@NonNull Tree.Node<DriveItem> node) {
        if (node.getParent() == null) {
            return "/";
        }
        StringBuilder path = new StringBuilder();
        for (Tree.Node<DriveItem> n = node; n.getParent() != null; n = n.getParent()) {
            path.insert(0, n.getData().getName()).insert(0, '/');
        }
        return path.toString();
    }
}
