/*
 * Backs a list that browses a drive's folder tree one folder at a time. It sorts the current
 * folder's children by display name and, below the root, puts an Up row at list position 0, which
 * shifts every child index by one. Two arrays sized to the current folder's children sit beside
 * it: description strings, built lazily in getView from the creator's user name, and an optional
 * selection flag array whose presence means selection mode is on. Since the folder can change only
 * while selection is off, setContent turns selection off, finds the same folder by path in the new
 * content, and turns selection back on with nothing selected.
 */
package com.valrenex.tokknox.gallery.album.shared;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SharedDriveBrowserAdapter extends BaseAdapter {

	/**
	 * Only two row types exist, which matches getViewTypeCount returning 2, so recycled views
	 * always come from rows of the same type.
	 */
	public static final int VIEW_TYPE_DRIVE_ITEM = 0;
	public static final int VIEW_TYPE_UP_BUTTON = 1;

	private static final String STATE_KEY_SELECTIONS = "StateKey.selections";
	private static final String STATE_KEY_CURRENT_FOLDER_PATH = "StateKey.curFolderPath";

	/**
	 * Compares display names ignoring case, so folders and files are interleaved alphabetically
	 * rather than grouped.
	 */
	private static final Comparator<Tree.Node<DriveItem>> NAME_COMPARATOR = new Comparator<Tree.Node<DriveItem>>() {
		@Override
		public int compare(final Tree.Node<DriveItem> lhs, final Tree.Node<DriveItem> rhs) {
			return lhs.getData().getDisplayName()
					.compareToIgnoreCase(rhs.getData().getDisplayName());
		}
	};

	private DriveContent driveContent;
	private Tree.Node<DriveItem> rootFolder;
	private Tree.Node<DriveItem> currentFolder;

	private Map<String, String> userNames;
	/**
	 * One slot per child of the current folder, indexed without the Up-row offset; a null slot
	 * means the text has not been built yet.
	 */
	private String[] descriptions;
	private ImageLoader imageLoader;

	// selection support
	private boolean[] selections;
	/**
	 * Counts true entries in selections; it is reset to zero whenever selection mode is switched
	 * on or off.
	 */
	private int numSelected;
	/**
	 * Kept in step with numSelected on every toggle, so it reads 0 while selection is off even
	 * though its getter does not check.
	 */
	private int numFoldersSelected;

	/**
	 * setContent runs while currentFolder is still null, so the list starts at the root, which
	 * must itself be a folder node or setCurrentFolder throws.
	 */
	public SharedDriveBrowserAdapter(final Context context, final DriveContent driveContent) {
		setContent(driveContent);
		this.imageLoader = ThumbnailUtils.getImageLoader(context);
	}

	/**
	 * Compares by reference: passing a different map, even an equal one, drops every cached
	 * description, while changing the same map in place rebuilds nothing.
	 */
	public void setUserNames(final Map<String, String> userNames) {
		if (this.userNames != userNames) {
			this.userNames = userNames;
			this.descriptions = new String[(this.currentFolder.hasChildren()
					? this.currentFolder.getChildren().size() : 0)];
			this.notifyDataSetChanged();
		}
	}

	public void setContent(final DriveContent content) {
		if (content == null) {
			throw new IllegalArgumentException("Must supply the content of the drive");
		}
		this.driveContent = content;
		this.rootFolder = content.getRoot();
		// Flags index the old children, so selection mode is switched off during the refresh and
		// re-enabled afterwards with no items selected.
		final boolean selectionsEnabled = (this.selections != null);
		this.enableSelections(false);

		// The folder is found again by its full path because the new content has its own nodes; if
		// the path no longer exists, findFolder gives null and the root is used instead.
		if (this.currentFolder != null) {
			final String curFolderPath = DriveUtils.getFullPath(this.currentFolder);
			this.currentFolder = this.driveContent.findFolder(curFolderPath);
		}

		if (this.currentFolder == null) {
			this.setCurrentFolder(this.rootFolder);
		}
		else {
			// Setting the same folder again still matters: it re-sorts the new children and
			// resizes the description array to their count.
			this.setCurrentFolder(this.currentFolder);
		}
		if (selectionsEnabled) {
			this.enableSelections(true);
		}
	}

	public Tree.Node<DriveItem> getCurrentFolder() {
		return this.currentFolder;
	}

	public void setCurrentFolder(final Tree.Node<DriveItem> currentFolder) {
		if (currentFolder == null) {
			throw new IllegalArgumentException("Must supply the current folder");
		}
		if (currentFolder.getData() == null || !currentFolder.getData().isFolder()) {
			throw new IllegalArgumentException("Must supply a folder node");
		}
		// The flag array is sized to the current children, so a folder change with flags present
		// would leave them pointing at the wrong items.
		if (this.selections != null) {
			throw new UnsupportedOperationException(
					"Cannot change folder when selection is enabled");
		}

		// Sorts the list that getChildren returns, so the order seen by getItem, selections and
		// descriptions is this sorted order.
		if (currentFolder.hasChildren()) {
			Collections.sort(currentFolder.getChildren(), NAME_COMPARATOR);
		}

		this.currentFolder = currentFolder;
		this.descriptions = new String[(this.currentFolder.hasChildren()
				? this.currentFolder.getChildren().size() : 0)];
		this.notifyDataSetChanged();
	}

	public void enableSelections(final boolean enable) {
		// Acts only on a real change, so enabling twice keeps the existing flags instead of
		// clearing them.
		if ((enable && this.selections == null) || (!enable && this.selections != null)) {
			// set up the selections accordingly
			this.selections = enable ? new boolean[(this.currentFolder.hasChildren()
					? this.currentFolder.getChildren().size() : 0)] : null;
			this.numSelected = 0;
			this.numFoldersSelected = 0;

			// notify the change
			this.notifyDataSetChanged();
		}
	}

	public int toggleSelection(int position) {
		if (this.selections == null) {
			throw new UnsupportedOperationException("Selections are not enabled");
		}

		// Takes a list position, not a child index; in a subfolder, position 3 maps to child 2
		// because row 0 is the Up row.
		if (this.currentFolder.getParent() != null) {
			position--;
		}

		if (this.selections[position]) {
			this.selections[position] = false;
			this.numSelected--;

			if (this.currentFolder.getChildren().get(position).getData().isFolder()) {
				this.numFoldersSelected--;
			}
		}
		else {
			this.selections[position] = true;
			this.numSelected++;

			if (this.currentFolder.getChildren().get(position).getData().isFolder()) {
				this.numFoldersSelected++;
			}
		}

		this.notifyDataSetChanged();
		return this.numSelected;
	}

	public int getSelectedCount() {
		return (this.selections == null ? 0 : this.numSelected);
	}

	public int getSelectedFoldersCount() {
		return this.numFoldersSelected;
	}

	public List<Tree.Node<DriveItem>> getSelectedItems() {
		if (this.selections == null) {
			throw new UnsupportedOperationException("Selections are not enabled");
		}

		List<Tree.Node<DriveItem>> selectedItems;
		if (this.currentFolder.hasChildren()) {
			selectedItems = new ArrayList<Tree.Node<DriveItem>>(this.numSelected);
			final List<Tree.Node<DriveItem>> children = this.currentFolder.getChildren();
			// Walks the flags in sorted child order, so the result keeps the on-screen order.
			for (int itemIndex = 0; itemIndex < this.selections.length; itemIndex++) {
				if (this.selections[itemIndex]) {
					selectedItems.add(children.get(itemIndex));
				}
			}
		}
		else {
			selectedItems = new ArrayList<Tree.Node<DriveItem>>(0);
		}

		return selectedItems;
	}

	public void saveInstanceState(final Bundle outState) {
		if (outState == null) {
			throw new IllegalArgumentException("Must supply the instance state to be used");
		}

		if (this.selections != null) {
			outState.putBooleanArray(STATE_KEY_SELECTIONS, this.selections);
		}

		// The path is always saved, but the flags only when selection is on; on restore, a missing
		// flag array therefore means selection off.
		final String currentFolderPath = DriveUtils.getFullPath(this.currentFolder);
		outState.putString(STATE_KEY_CURRENT_FOLDER_PATH, currentFolderPath);
	}

	public void restoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			throw new IllegalArgumentException(
					"Must supply the instance state to be restored from");
		}

		final String savedFolderPath = savedInstanceState.getString(STATE_KEY_CURRENT_FOLDER_PATH);
		if (savedFolderPath == null) {
			throw new IllegalArgumentException(
					"Missing current folder path in saved instance state");
		}

		final Tree.Node<DriveItem> savedFolder = this.driveContent.findFolder(savedFolderPath);
		if (savedFolder == null) {
			throw new IllegalArgumentException("Cannot find the folder with path " + savedFolderPath);
		}

		// Selection must be off at this point, because setCurrentFolder rejects a folder change
		// while flags exist; the flags are assigned only afterwards.
		this.setCurrentFolder(savedFolder);

		// restore the selections if any
		this.selections = savedInstanceState.getBooleanArray(STATE_KEY_SELECTIONS);
		// The counts are not saved, so they are rebuilt from the flags, which are matched index by
		// index to the freshly sorted children.
		if (this.selections != null) {
			this.numSelected = 0;
			this.numFoldersSelected = 0;

			final List<Tree.Node<DriveItem>> children = this.currentFolder.getChildren();
			int index = 0;
			for (final boolean selected : this.selections) {
				if (selected) {
					this.numSelected++;

					if (children.get(index).getData().isFolder()) {
						this.numFoldersSelected++;
					}
				}
				index++;
			}
		}
	}

	@Override
	public int getCount() {
		// A subfolder with 4 children gives 5 rows; the root with 4 children gives 4.
		int count = (this.currentFolder.hasChildren() ? this.currentFolder.getChildren().size() : 0);
		if (this.currentFolder.getParent() != null) {
			// We show an extra "Up" item at the top
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The Up row has no drive item behind it, so callers get null for it.
		if (this.currentFolder.getParent() != null) {
			if (position == 0) {
				// For position 0, we return null as there is no real item
				return null;
			}
			// Otherwise, we return the item adjusted for the offset due to this "Up" item
			else {
				return this.currentFolder.getChildren().get(position - 1);
			}
		}
		else {
			// No offset needed if we are at the top folder
			return this.currentFolder.getChildren().get(position);
		}
	}

	@Override
	public long getItemId(final int position) {
		// Ids equal positions, so they are not stable across folder changes or content refreshes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		return ((this.currentFolder.getParent() != null && position == 0)
				? VIEW_TYPE_UP_BUTTON : VIEW_TYPE_DRIVE_ITEM);
	}

	@Override
	public View getView(final int position, View itemView, final ViewGroup parent) {
		// Only newly inflated item rows get a ViewHolder tag; the Up row is used as a plain
		// TextView.
		if (itemView == null) {
			if (this.getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.fragment_shared_drive_browser_list_item, parent, false);

				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				viewHolder.selectionIndicator = (ImageView) itemView
						.findViewById(R.id.selectionIndicator);
				viewHolder.newStatus = (TextView) itemView.findViewById(R.id.newcomerStatus);
				viewHolder.name = (TextView) itemView.findViewById(R.id.name);
				viewHolder.description = (TextView) itemView.findViewById(R.id.description);
				itemView.setTag(viewHolder);
			}
			else {
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.fragment_shared_drive_browser_up_button, parent, false);
			}
		}

		if (this.getItemViewType(position) == VIEW_TYPE_DRIVE_ITEM) {
			int itemIndex = position;
			if (this.currentFolder.getParent() != null) {
				// For positions other than 0, we need to adjust for the offset of the "Up" item
				itemIndex--;
			}

			final ViewHolder viewHolder = (ViewHolder) itemView.getTag();
			final Tree.Node<DriveItem> itemNode = this.currentFolder.getChildren().get(itemIndex);
			final DriveItem item = itemNode.getData();
			viewHolder.name.setText(item.getDisplayName());
			if (item.isFolder()) {
				// The thumbnail tag holds the last preview URL requested; folders clear it so that
				// a file bound to this row later always reloads its image.
				viewHolder.thumbnail.setTag(null);
				viewHolder.thumbnail.setImageResource(R.drawable.folder);
			}
			else {
				final String prevUri = (String) viewHolder.thumbnail.getTag();
				final Uri previewUri = item.getPreviewUri();
				final String previewUrl = (previewUri == null ? null : previewUri.toString());
				if (previewUrl == null) {
					if (prevUri != null) {
						viewHolder.thumbnail.setTag(null);
					}
					viewHolder.thumbnail.setImageResource(R.drawable.file);
				}
				else if (prevUri == null || !StringUtils.equalsIgnoreCase(prevUri, previewUrl)) {
					// Loads only when the URL differs, ignoring case, which skips a reload when
					// the same row is rebound.
					viewHolder.thumbnail.setTag(previewUrl);
					this.imageLoader.displayImage(previewUrl, viewHolder.thumbnail);
				}
			}

			// Each description is built once, the first time its row is shown after user names
			// arrive, and reused on later binds until the folder or name map changes.
			if (this.descriptions[itemIndex] == null && this.userNames != null) {
				// Set the description based on the creator of the item
				String userName = this.userNames.get(item.getCreatorId());
				if (userName == null) {
					userName = parent.getContext().getString(R.string.user_name_unknown);
				}
				if (item.isFolder()) {
					// Counts only direct children; a folder holding 3 entries gets the plural
					// quantity string for 3.
					final int numItems =
							(itemNode.hasChildren() ? itemNode.getChildren().size() : 0);
					this.descriptions[itemIndex] = String.format(
							parent.getContext().getString(
									R.string.fragment_shared_drive_browser_folder_desc_format),
							userName, parent.getContext().getResources().getQuantityString(
									R.plurals.numberOfItems, numItems, numItems));
				}
				else {
					this.descriptions[itemIndex] = String.format(
							parent.getContext().getString(
									R.string.fragment_shared_drive_browser_item_desc_format),
							userName);
				}
			}
			viewHolder.description.setText(this.descriptions[itemIndex]);

			// The tick is hidden outright when selection mode is off, because there is no flag to
			// read.
			if (this.selections == null) {
				viewHolder.selectionIndicator.setVisibility(View.GONE);
			}
			else {
				viewHolder.selectionIndicator
						.setVisibility(this.selections[itemIndex] ? View.VISIBLE : View.GONE);
			}
			viewHolder.newStatus.setVisibility(item.isNewlyAdded() ? View.VISIBLE : View.GONE);
		}
		else {
			// A parent whose raw name is "/" is labelled with the shared-album string; any other
			// parent shows its display name.
			final DriveItem parentItem = this.currentFolder.getParent().getData();
			final String parentName =
					(StringUtils.equals("/", parentItem.getName())
							? parent.getContext()
									.getString(R.string.activity_gallery_shared_album)
							: parentItem.getDisplayName());
			((TextView) itemView).setText(String.format(
					parent.getContext()
							.getString(R.string.fragment_shared_drive_browser_up_button_text_format),
					parentName));
		}

		return itemView;
	}

	/**
	 * Caches the child view lookups of an item row, stored as that row's tag so recycling avoids
	 * repeated findViewById calls.
	 */
	private static class ViewHolder {
		public ImageView thumbnail;
		public ImageView selectionIndicator;
		public TextView newStatus;
		public TextView name;
		public TextView description;
	}
}
