/*
 * Backs a browsable view of drive items for an AdapterView. It tracks a root folder and a current
 * folder in a Tree of DriveItem nodes, and exposes the current folder's children as adapter
 * positions, sorted with folders first and then by name. When the current folder is not the root,
 * position 0 is an up button and every child shifts down by one. An optional selection mode keeps
 * one flag per child, plus running counts of selected items and selected folders; the current
 * folder can change only while that mode is off. Subclasses supply getView and use the shared
 * thumbnail ImageLoader, and state goes to and from a Bundle as the folder path plus the flag
 * array.
 */
package com.valrenex.tokknox.document.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DriveBrowserAdapter extends BaseAdapter {
    /**
     * These are the values returned by getItemViewType. Because getViewTypeCount reports two
     * types, the list's view recycling needs them to stay 0 and 1.
     */
    public static final int   VIEW_TYPE_DRIVE_ITEM = 0;
    public static final int   VIEW_TYPE_UP_BUTTON = 1;

    private static final String   STATE_KEY_SELECTIONS = "StateKey.selections";
    private static final String   STATE_KEY_CURRENT_FOLDER_PATH = "StateKey.curFolderPath";
    /**
     * Orders folders before non-folders, then by display name ignoring case within each group. For
     * example, folder "b", file "A" and folder "a" sort as folder "a", folder "b", file "A".
     */
    private static final Comparator<Tree.Node<DriveItem>>   NAME_COMPARATOR = new Comparator<Tree.Node<DriveItem>>() {
        @Override
        public int compare (Tree.Node<DriveItem> lhs, Tree.Node<DriveItem> rhs) {
            DriveItem   lhsItem = lhs.getData();
            DriveItem   rhsItem = rhs.getData();

            return (lhsItem.isFolder() && !rhsItem.isFolder() ? -1 :
                    (!lhsItem.isFolder() && rhsItem.isFolder() ? 1 :
                        lhsItem.getDisplayName().compareToIgnoreCase(
                                rhsItem.getDisplayName())));
        }
    };

    /**
     * Holds one flag per child of the current folder, indexed by child index rather than adapter
     * position. Null means selection mode is off, and several methods test for that.
     */
    protected boolean[] selections;
    /**
     * Kept in step with selections by toggleSelection, and reset or recounted by enableSelections
     * and restoreInstanceState.
     */
    private   int       numSelected;
    private   int       numFoldersSelected;
    private DriveContent driveContent;
    protected Tree.Node<DriveItem>  rootFolder;
    protected Tree.Node<DriveItem>  currentFolder;
    protected ImageLoader   imageLoader;

    public DriveBrowserAdapter (
            @NonNull Context context,
            @NonNull DriveContent content,
            @NonNull Tree.Node<DriveItem> rootFolder) {
        super();

        setContent(content, rootFolder);
        imageLoader = ThumbnailUtils.getImageLoader(context);
    }

    /**
     * Replaces the content and root, then tries to keep the user in the same folder by looking up
     * its path in the new content. If the path is not found, the view falls back to the root.
     */
    public void setContent (@NonNull DriveContent content, @NonNull Tree.Node<DriveItem> rootFolder) {
        this.driveContent = content;
        DriveItem   curRootFolder = rootFolder.getData();
        if (!curRootFolder.isFolder()) {
            throw new IllegalArgumentException("Supplied item is not a folder");
        }

        this.rootFolder = rootFolder;
        // Flags index the old children, so selection mode is switched off during the refresh and
        // re-enabled afterwards with no items selected.
        final boolean selectionsEnabled = (this.selections != null);
        enableSelections(false);
        // The folder is found again by path, not by reusing the old node, so the current folder
        // becomes a node of the new content. A null result from findFolder leads to the root
        // branch below.
        if (this.currentFolder != null) {
            String  curFolderPath = DriveUtils.getFullPath(currentFolder);
            currentFolder = driveContent.findFolder(curFolderPath);
        }
        if (currentFolder == null) {
            setCurrentFolder(rootFolder);
        } else {
            setCurrentFolder(currentFolder);
        }
        if (selectionsEnabled) {
            enableSelections(true);
        }

        notifyDataSetChanged();
    }

    public Tree.Node<DriveItem>  getCurrentFolder () {
        return currentFolder;
    }

    /**
     * Throws for a non-folder node, or while selection mode is on. The flags index the old
     * folder's children and would not match a new folder. The folder's child list is sorted in
     * place, so adapter order is the order stored in the tree.
     */
    public void setCurrentFolder (@NonNull Tree.Node<DriveItem> folder) {
        DriveItem   folderItem = folder.getData();
        if (!folderItem.isFolder()) {
            throw new IllegalArgumentException("Must supply a folder node");
        }
        if (this.selections != null) {
            throw new UnsupportedOperationException("Cannot change folder when selection is enabled");
        }
        if (folder.hasChildren()) {
            Collections.sort(folder.getChildren(), NAME_COMPARATOR);
        }
        this.currentFolder = folder;
        notifyDataSetChanged();
    }

    /**
     * Calls that don't change the mode leave flags and counts untouched and fire no refresh.
     * Enabling sizes the array to the current child count, so an empty folder gets a zero-length
     * array.
     */
    public void enableSelections (boolean enable) {
        if (enable && selections == null) {
            selections = new boolean[(currentFolder.hasChildren() ? currentFolder.getChildren().size() : 0)];
            numSelected = 0;
            numFoldersSelected = 0;
            notifyDataSetChanged();
        } else if (!enable && selections != null) {
            selections = null;
            numSelected = 0;
            numFoldersSelected = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Takes an adapter position, not a child index, and returns the new selected count. Away from
     * the root the up button holds position 0, so position 3 maps to child 2. The flag flips,
     * numSelected moves by one, and numFoldersSelected also moves when the child is a folder.
     */
    public int toggleSelection (int position) {
        if (selections == null) {
            throw new UnsupportedOperationException("Selections are not enabled");
        }
        int     index;
        boolean atRoot = isAtRoot();
        if (atRoot) {
            index = position;
        } else {
            index = position - 1;
        }
        if (selections[index]) {
            selections[index] = false;
            --numSelected;

            DriveItem   selection =
                    currentFolder.getChildren().get(index).getData();
            if (selection.isFolder()) {
                --numFoldersSelected;
            }
        } else {
            selections[index] = true;
            ++numSelected;

            DriveItem   selection =
                    currentFolder.getChildren().get(index).getData();
            if (selection.isFolder()) {
                ++numFoldersSelected;
            }
        }
        notifyDataSetChanged();
        return numSelected;
    }

    public int  getSelectedCount () {
        return (selections == null ? 0 : numSelected);
    }

    public int  getSelectedFoldersCount () {
        return numFoldersSelected;
    }

    /**
     * Collects children in their current sorted order for each set flag. The list's initial
     * capacity is numSelected, and an empty folder yields an empty list.
     */
    public List<Tree.Node<DriveItem>>   getSelectedItems () {
        if (selections == null) {
            throw new UnsupportedOperationException("Selections are not enabled");
        }
        List<Tree.Node<DriveItem>>  selectedItems;
        if (currentFolder.hasChildren()) {
            selectedItems = new ArrayList<Tree.Node<DriveItem>>(numSelected);

            List<Tree.Node<DriveItem>>  children = currentFolder.getChildren();
            for (int i = 0; i < selections.length; ++i) {
                if (selections[i]) {
                    selectedItems.add(children.get(i));
                }
            }
        } else {
            selectedItems = new ArrayList<Tree.Node<DriveItem>>(0);
        }
        return selectedItems;
    }

    /**
     * The current folder is stored as its full path so that restoreInstanceState can find it again
     * by path. The flag array is stored only while selection mode is on.
     */
    public void saveInstanceState(@NonNull Bundle outState) {
        if (selections != null) {
            outState.putBooleanArray(STATE_KEY_SELECTIONS, selections);
        }
        String  curFolderPath = DriveUtils.getFullPath(currentFolder);
        outState.putString(STATE_KEY_CURRENT_FOLDER_PATH, curFolderPath);
    }

    /**
     * Expects a bundle written by saveInstanceState, and throws if the path key is absent or the
     * folder no longer exists. It moves to the saved folder first, then installs the saved flags
     * directly and recounts items and folders from them.
     */
    public void restoreInstanceState(@NonNull Bundle savedInstanceState) {
        String  curFolderPath = savedInstanceState.getString(STATE_KEY_CURRENT_FOLDER_PATH);
        if (curFolderPath == null) {
            throw new IllegalArgumentException("Missing current folder path in saved instance state");
        }
        Tree.Node<DriveItem>     folder = this.driveContent.findFolder(curFolderPath);
        if (folder == null) {
            throw new IllegalArgumentException("Cannot find the folder with path " + curFolderPath);
        }

        setCurrentFolder(folder);
        selections = savedInstanceState.getBooleanArray(STATE_KEY_SELECTIONS);
        if (selections != null) {
            numSelected = 0;
            numFoldersSelected = 0;
            List<Tree.Node<DriveItem>>  children = currentFolder.getChildren();
            int i = 0;
            for (boolean val : selections) {
                if (val) {
                    ++numSelected;
                    if (children.get(i).getData().isFolder()) {
                        ++numFoldersSelected;
                    }
                }
                ++i;
            }
        }
    }

    @Override
    public int getCount() {
        // Counts the children, plus one for the up button when not at the root. For example, a
        // subfolder with five children gives six rows.
        int count = (currentFolder.hasChildren() ? currentFolder.getChildren().size() : 0);
        return (!isAtRoot() ? count + 1 : count);
    }

    @Override
    public Object getItem(int position) {
        // Below the root, position 0 is the up button and has no backing node, so null is returned
        // for it.
        return (isAtRoot()
                ? currentFolder.getChildren().get(position)
                : (position == 0
                    ? null
                    : currentFolder.getChildren().get(position - 1)));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 below the root is the up button; at the root every position is a drive
        // item.
        return (isAtRoot() || position != 0
                ? VIEW_TYPE_DRIVE_ITEM
                : VIEW_TYPE_UP_BUTTON);
    }

    /**
     * Compares node identity, not paths. After setContent, rootFolder is the newly passed node,
     * and currentFolder is set to that node when no match is found.
     */
    public boolean isAtRoot () {
        return (currentFolder == rootFolder);
    }
}
