/*
 * Renders the drive browser as a grid of square cells, whose side is computed from the screen
 * width, column count and spacing resources. A drive-item cell shows a thumbnail, a new-item badge
 * for items other users added, and a selection indicator. Folder cells also show the name, an icon
 * and a child count, and borrow the preview of their first sorted child. Thumbnails load through
 * the shared ImageLoader, and the last requested URI is kept in the image view's tag so an
 * unchanged URI is not reloaded on rebind. Up-button cells are inflated from their own layout and
 * get no data bound.
 */
package com.valrenex.tokknox.document.widget;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.Tree;

import org.apache.commons.lang3.StringUtils;

public class GridViewBrowserAdapter extends DriveBrowserAdapter {
    /**
     * Caches the subviews of a drive-item cell. It is stored as the cell's tag, so only drive-item
     * cells carry one, never up-button cells.
     */
    private static class ViewHolder {
        public ImageView    thumbnail;
        public ImageView    folderIcon;
        public TextView     name;
        public TextView     count;
        public View         newStatus;
        public View         selectionIndicator;
    }

    /**
     * The side length in pixels of every square cell.
     */
    private int     thumbnailSize;
    private String  currentUserId;

    public GridViewBrowserAdapter(
            @NonNull Context context,
            @NonNull DriveContent content,
            @NonNull Tree.Node<DriveItem> rootFolder) {
        super(context, content, rootFolder);

        int     spacing = context.getResources().getDimensionPixelSize(R.dimen.drive_browser_column_spacing);
        int     columns = context.getResources().getInteger(R.integer.drive_browser_grid_view_column_count);
        int     screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Divides the width left after columns + 1 gaps among the columns. For example, 1080 px, 3
        // columns and 12 px spacing give (1080 - 4*12) / 3 = 344.
        thumbnailSize = (int) ((float) (screenWidth - (columns + 1)*spacing) / (float) columns);
        // Used to hide the new-item badge on items that the current user created.
        currentUserId = Session.getCurrent().getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  holder;
        // Only new cells pick a layout by view type. With two declared view types, the list hands
        // back a recycled convertView of the same type as its position.
        if (convertView == null) {
            if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_drive_browser_grid_item, parent, false);

                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.folderIcon = (ImageView) convertView.findViewById(R.id.folderIcon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.newStatus = convertView.findViewById(R.id.newcomerStatus);
                holder.selectionIndicator = convertView.findViewById(R.id.selectionIndicator);

                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_drive_browser_grid_up_button, parent, false);
            }
            // Fixes every new cell, the up button included, to the computed square size.
            convertView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        }

        if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
            boolean atRoot = isAtRoot();
            int     childPosition;
            if (atRoot) {
                childPosition = position;
            } else {
                // Below the root, position 0 is the up button, so children start at position 1.
                childPosition = position - 1;
            }
            Tree.Node<DriveItem>    itemNode = currentFolder.getChildren().get(childPosition);
            DriveItem   item = itemNode.getData();
            holder = (ViewHolder) convertView.getTag();
            holder.name.setText(item.getDisplayName());
            // Shown only for newly added items whose creator differs from the signed-in user.
            // StringUtils.equals treats two nulls as equal.
            holder.newStatus.setVisibility(item.isNewlyAdded() && !StringUtils.equals(currentUserId, item.getCreatorId())
                    ? View.VISIBLE
                    : View.GONE);

            String  uri = null;
            if (item.isFolder()) {
                holder.folderIcon.setVisibility(View.VISIBLE);
                holder.name.setText(item.getDisplayName());
                holder.name.setVisibility(View.VISIBLE);
                holder.count.setVisibility(View.VISIBLE);

                // The count is the number of direct children. The preview comes from the first
                // child in sorted order, which is a subfolder whenever the folder holds one.
                if (itemNode.hasChildren()) {
                    holder.count.setText(Integer.toString(itemNode.getChildren().size()));

                    Uri thumbnailUri = itemNode.getChildren().get(0).getData().getPreviewUri();
                    if (thumbnailUri != null) {
                        uri = thumbnailUri.toString();
                    }
                } else {
                    holder.count.setText("0");
                }
            } else {
                holder.folderIcon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.count.setVisibility(View.GONE);

                Uri thumbnailUri = item.getPreviewUri();
                if (thumbnailUri != null) {
                    uri = thumbnailUri.toString();
                }
            }

            // Holds the URI last requested for this image view, or null.
            String  dataTagUri = (String) holder.thumbnail.getTag();
            // With no URI, the tag is cleared so that a later bind with a real URI always loads.
            // The placeholder depends on the item: image and video types are matched ignoring
            // case.
            if (uri == null) {
                holder.thumbnail.setTag(null);
                if (item.isFolder()) {
                    holder.thumbnail.setImageResource(R.drawable.folder_empty);
                } else {
                    String  itemType = item.getType();
                    if (StringUtils.equalsIgnoreCase(itemType, "image") || StringUtils.equalsIgnoreCase(itemType, "video")) {
                        holder.thumbnail.setImageResource(R.drawable.album_item_thumbnail_missing);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.file);
                    }
                }
            } else if (dataTagUri == null || !StringUtils.equalsIgnoreCase(dataTagUri, uri)) {
                holder.thumbnail.setTag(uri);
                imageLoader.displayImage(uri, holder.thumbnail);
            }

            if (selections == null) {
                holder.selectionIndicator.setVisibility(View.GONE);
            } else {
                // The flags are indexed by child index, hence childPosition rather than position.
                holder.selectionIndicator.setVisibility(selections[childPosition]
                        ? View.VISIBLE
                        : View.GONE);
            }
        }

        return convertView;
    }
}
