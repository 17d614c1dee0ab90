/*
 * Renders the drive browser as a list. Rows show a name, a thumbnail or folder icon, a description
 * based on the creator, a selection indicator and a new-item badge, and an up-button row names the
 * parent folder. Descriptions are built on first bind once a map from creator ids to user names is
 * supplied. They are cached per child in an array that is reallocated whenever the folder or the
 * name map changes. The folder override also runs from the base constructor, so the cache exists
 * before this class's own fields are set.
 */
package com.valrenex.tokknox.document.widget;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.Tree;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ListViewBrowserAdapter extends DriveBrowserAdapter {
    /**
     * Caches row subviews; it is stored as the tag of drive-item rows only.
     */
    private static class ViewHolder {
        public  ImageView   thumbnail;
        public  ImageView   selectionIndicator;
        public  TextView    newStatus;
        public  TextView    name;
        public  TextView    description;
    }

    /**
     * Maps creator ids to display names. Until it is set, no descriptions are built and rows show
     * empty description text.
     */
    private Map<String, String> userNames;
    /**
     * Holds a cached description per child index, null until built.
     */
    private String[]            descriptions;

    /**
     * Text for the up button when the parent folder is the root.
     */
    private String  driveRootDescription;
    private String  currentUserId;

    public ListViewBrowserAdapter(
            @NonNull Context context,
            @NonNull DriveContent content,
            @NonNull Tree.Node<DriveItem> rootFolder,
            String driveRootDescription) {
        super(context, content, rootFolder);
        // Blank covers null, empty and whitespace-only strings.
        if (StringUtils.isBlank(driveRootDescription)) {
            throw new IllegalArgumentException("Must supply the descrption of the drive root");
        }
        this.driveRootDescription = driveRootDescription;
        currentUserId = Session.getCurrent().getUserId();
    }

    /**
     * A different map, compared by reference, drops every cached description so each is rebuilt
     * with the new names. Passing the same map again does nothing.
     */
    public void setUserNames (Map<String, String> userNames) {
        if (this.userNames != userNames) {
            this.userNames = userNames;
            descriptions = new String[getCount()];
            notifyDataSetChanged();
        }
    }

    @Override
    public void setCurrentFolder(@NonNull Tree.Node<DriveItem> folder) {
        super.setCurrentFolder(folder);
        descriptions = new String[getCount()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  holder;
        if (convertView == null) {
            if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_shared_drive_browser_list_item, parent, false);

                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.selectionIndicator = (ImageView) convertView.findViewById(R.id.selectionIndicator);
                holder.newStatus = (TextView) convertView.findViewById(R.id.newcomerStatus);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);

                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_shared_drive_browser_up_button,
                        parent,
                        false);
            }
        }

        if (getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
            boolean atRoot = isAtRoot();
            int     childPosition;
            if (atRoot) {
                childPosition = position;
            } else {
                childPosition = position - 1;
            }

            Tree.Node<DriveItem>    itemNode = currentFolder.getChildren().get(childPosition);
            DriveItem   item = itemNode.getData();
            holder = (ViewHolder) convertView.getTag();
            holder.name.setText(item.getDisplayName());

            // Folders always show the fixed folder icon and clear the tag, so a recycled row that
            // later shows a file reloads its thumbnail.
            if (item.isFolder()) {
                holder.thumbnail.setTag(null);
                holder.thumbnail.setImageResource(R.drawable.folder);
            } else {
                String  uri;
                String  dataTagUri = (String) holder.thumbnail.getTag();

                Uri thumbnailUri = item.getPreviewUri();
                if (thumbnailUri != null) {
                    uri = thumbnailUri.toString();
                } else {
                    uri = null;
                }
                // With no preview, the row shows the file icon and forgets any remembered URI, so
                // a later real URI will load.
                if (uri == null) {
                    if (dataTagUri != null) {
                        holder.thumbnail.setTag(null);
                    }
                    holder.thumbnail.setImageResource(R.drawable.file);
                } else if (dataTagUri == null || !StringUtils.equalsIgnoreCase(dataTagUri, uri)) {
                    holder.thumbnail.setTag(uri);
                    imageLoader.displayImage(uri, holder.thumbnail);
                }
            }

            // Built once per child and reused on later binds. Nothing is cached while the name map
            // is absent, so rows bound earlier are filled on the refresh that setUserNames
            // triggers.
            if (descriptions[childPosition] == null && userNames != null) {
                String  creatorName = userNames.get(item.getCreatorId());
                // Creators missing from the map are shown with the unknown-user string.
                if (creatorName == null) {
                    creatorName = parent.getContext().getString(R.string.user_name_unknown);
                }

                if (item.isFolder()) {
                    // Folder rows count direct children; the count is passed both as the plural
                    // selector and as the format argument.
                    int numItems = (itemNode.hasChildren() ? itemNode.getChildren().size() : 0);
                    descriptions[childPosition] = String.format(
                            parent.getContext().getString(R.string.fragment_shared_drive_browser_folder_desc_format),
                            creatorName,
                            parent.getContext().getResources().getQuantityString(
                                    R.plurals.numberOfItems,
                                    numItems,
                                    numItems));
                } else {
                    descriptions[childPosition] = String.format(
                            parent.getContext().getString(R.string.fragment_shared_drive_browser_item_desc_format),
                            creatorName);
                }
            }
            holder.description.setText(descriptions[childPosition]);

            if (selections == null) {
                holder.selectionIndicator.setVisibility(View.GONE);
            } else {
                // The flags are indexed by child index, hence childPosition rather than position.
                holder.selectionIndicator.setVisibility(selections[childPosition]
                        ? View.VISIBLE
                        : View.GONE);
            }
            holder.newStatus.setVisibility(item.isNewlyAdded() && !StringUtils.equals(currentUserId, item.getCreatorId())
                    ? View.VISIBLE
                    : View.GONE);
        } else {
            // This is the up-button row, whose whole inflated view is a TextView. When the parent
            // is the root node, the supplied root description is shown instead of the parent's
            // name.
            Tree.Node<DriveItem>    parentFolder = currentFolder.getParent();
            String  parentName;
            if (parentFolder == rootFolder) {
                parentName = driveRootDescription;
            } else {
                parentName = parentFolder.getData().getDisplayName();
            }
            ((TextView) convertView).setText(
                    String.format(
                            parent.getContext().getString(R.string.fragment_shared_drive_browser_up_button_text_format),
                            parentName));
        }
        return convertView;
    }
}
