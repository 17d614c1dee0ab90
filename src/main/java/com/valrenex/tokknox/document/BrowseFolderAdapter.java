/*
 * Feeds a ListView with the subfolders of one current folder in a drive tree. An extra "up" row
 * sits at position 0 whenever the current folder is not the adapter's root node. setCurrentFolder
 * is where the listing changes: it rebuilds the subfolder list from the node's folder children,
 * resets the cached description strings and notifies the list. setContent swaps in a new tree and
 * tries to keep the same folder by its full path, and the save and restore methods carry that path
 * through a Bundle. getView binds rows and fills the item-count text lazily.
 */
package com.valrenex.tokknox.document;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.Tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An adapter for browsing the drive.
 */

public class BrowseFolderAdapter extends BaseAdapter {

    /**
     * These values must stay within 0 to getViewTypeCount() - 1 so that list recycling keeps the
     * two row layouts apart.
     */
    public static final int VIEW_TYPE_DRIVE_ITEM = 0;
    public static final int VIEW_TYPE_UP_BUTTON = 1;

    private static final String STATE_KEY_CURRENT_FOLDER_PATH = "StateKey.curFolderPath";

    private DriveContent driveContent;
    private Tree.Node<DriveItem> rootFolder;
    private Tree.Node<DriveItem> currentFolder;
    private List<Tree.Node<DriveItem>> subFolders = new ArrayList<Tree.Node<DriveItem>>();
    /**
     * One slot per entry in subFolders, filled on first bind by getView. The array is null when
     * there are no subfolders, and in that case getView is never asked for a folder row.
     */
    private String[] descriptions;

    /**
     * Compared with each item's creator id so that the "new" badge stays hidden on items the user
     * created.
     */
    private String currentUserId;
    private int driveNameResId;

    public BrowseFolderAdapter(int driveNameResId, @NonNull DriveContent driveContent,
                               @NonNull Tree.Node<DriveItem> rootFolder) {
        this.driveNameResId = driveNameResId;
        // Session.getCurrent() is dereferenced here, so the adapter can only be built while a
        // session exists.
        currentUserId = Session.getCurrent().getUserId();
        setContent(driveContent, rootFolder);
    }

    public void setContent(@NonNull DriveContent driveContent, @NonNull Tree.Node<DriveItem> rootFolder) {
        this.driveContent = driveContent;
        this.rootFolder = rootFolder;

        // On the call from the constructor currentFolder is still null, so this lookup is skipped
        // and the listing starts at root.
        if (currentFolder != null) {
            // Try to find the same folder
            String path = DriveUtils.getFullPath(currentFolder);
            // The lookup runs against the new content, so a node from the old tree is never kept.
            // When it yields null, the code below falls back to root.
            currentFolder = this.driveContent.findFolder(path);
        }

        if (currentFolder == null) {
            // Reset to root
            setCurrentFolder(rootFolder);
        } else {
            setCurrentFolder(currentFolder);
        }
    }

    public Tree.Node<DriveItem> getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(@NonNull Tree.Node<DriveItem> currentFolder) {
        // A node without data, or a file node, is rejected before any state changes, so the
        // adapter keeps its previous folder.
        if (currentFolder.getData() == null || !currentFolder.getData().isFolder()) {
            throw new IllegalArgumentException("Must supply a folder node");
        }

        this.currentFolder = currentFolder;
        subFolders.clear();
        // Only folder children are collected; files never appear as rows, although getView still
        // counts them.
        if (this.currentFolder.hasChildren()) {
            for (Tree.Node<DriveItem> child : this.currentFolder.getChildren()) {
                if (child.getData().isFolder()) {
                    subFolders.add(child);
                }
            }
        }

        // Reset descriptions because there is new content
        descriptions = subFolders.size() > 0 ? new String[subFolders.size()] : null;

        // The count changes here, and the up row can appear or disappear as well, so the whole
        // list is rebound.
        notifyDataSetChanged();
    }

    public void saveInstanceState(Bundle outState) {
        if (outState == null) {
            throw new IllegalArgumentException("Must supply the instance state to be used");
        }

        // The full path is stored rather than the node so that the folder can be found again in a
        // freshly deserialized tree.
        String fullPath = DriveUtils.getFullPath(currentFolder);
        outState.putString(STATE_KEY_CURRENT_FOLDER_PATH, fullPath);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            throw new IllegalArgumentException("Must supply the instance state to be restored from");
        }

        String path = savedInstanceState.getString(STATE_KEY_CURRENT_FOLDER_PATH);
        if (path == null) {
            throw new IllegalArgumentException("Missing current folder path in saved instance state");
        }

        // The path is resolved through driveContent, and restoring fails loudly when the folder no
        // longer exists instead of silently showing root.
        Tree.Node<DriveItem> folder = driveContent.findFolder(path);
        if (folder == null) {
            throw new IllegalArgumentException("Cannot find the folder with path " + path);
        }

        setCurrentFolder(folder);
    }

    @Override
    public int getCount() {
        // For example, at root with 3 subfolders the count is 3; inside a subfolder with 3
        // subfolders it is 4, with the up row at position 0.
        return !isAtRoot() ? subFolders.size() + 1 : subFolders.size();
    }

    @Override
    public Object getItem(int position) {
        // For example, when not at root, position 2 maps to subFolders.get(1) and position 0 maps
        // to null for the up row.
        return !isAtRoot() ? (position == 0 ? null : subFolders.get(position - 1)) : subFolders.get(position);
        // If the position is not of the first position in the list, 1 should be deducted because the up button is
        // counted for
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across folder changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // return VIEW_TYPE_UP_BUTTON if position is for the 'up' button, which only applies when we are not at
        // root
        return !isAtRoot() && position == 0 ? VIEW_TYPE_UP_BUTTON : VIEW_TYPE_DRIVE_ITEM;
    }

    private boolean isAtRoot() {
        // This compares node identity, so only the exact node passed in as rootFolder counts as
        // root, not another node with the same path.
        return currentFolder == rootFolder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The folder icon is set once when the row is inflated, because every drive row shown
            // is a folder.
            if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_shared_drive_browser_list_item, parent, false);
                ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                thumbnail.setImageResource(R.drawable.folder);
                ViewHolder holder = new ViewHolder();
                holder.newStatus = (TextView) convertView.findViewById(R.id.newcomerStatus);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_shared_drive_browser_up_button, parent, false);
            }
        }

        // Binding runs for new and recycled views alike, so every field in the holder is set each
        // time.
        if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            @SuppressWarnings("unchecked")
            Tree.Node<DriveItem> itemNode = (Tree.Node<DriveItem>) getItem(position);
            DriveItem item = itemNode.getData();
            holder.name.setText(item.getDisplayName());
            // This applies the same shift as getItem to turn a list position into a subfolder
            // index.
            int pos = isAtRoot() ? position : position - 1;
            if (descriptions[pos] == null) {
                // Files and folders are both counted. For example, a folder with 2 subfolders and
                // 5 files gives 7, which serves as both the plural quantity and the format
                // argument.
                int numChildren = itemNode.hasChildren() ? itemNode.getChildren().size() : 0;
                descriptions[pos] = parent.getContext().getResources().getQuantityString(R.plurals.numberOfItems,
                        numChildren, numChildren);
            }
            holder.description.setText(descriptions[pos]);
            // The badge is shown only when the item is newly added and was created by someone
            // else; StringUtils.equals treats two null ids as equal.
            holder.newStatus.setVisibility(item.isNewlyAdded() &&
                    !StringUtils.equals(currentUserId, item.getCreatorId()) ? View.VISIBLE : View.GONE);
        } else {
            Tree.Node<DriveItem> parentFolderNode = currentFolder.getParent();
            // When the parent is the adapter's root, the label uses the drive name resource rather
            // than the root node's display name.
            String parentFolderName = (rootFolder == parentFolderNode) ? parent.getContext().getString(driveNameResId)
                    : parentFolderNode.getData().getDisplayName();
            ((TextView) convertView).setText(String.format(parent.getContext().getString(
                    R.string.fragment_shared_drive_browser_up_button_text_format), parentFolderName));
        }

        return convertView;
    }

    /**
     * Holds the row's subviews so that rebinding skips the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView newStatus;
        public TextView name;
        public TextView description;
    }
}
