/*
 * Shows a shared drive, identified by a group ID, as a browsable tree, with optional folders that
 * exist only on this device. Builder packs the fragment arguments, and createDrive reads them back
 * into the drive and driveGroupId. onCreate wires an attachment source for downloading files and a
 * SharingHelper for server-side create, share, move, delete and read-status requests; onStart and
 * onStop bind and unbind both. A pending download is kept in downloadingItem and survives
 * recreation as JSON. Local folders are stored per group ID in shared preferences as (path,
 * creator) pairs, re-added to the tree after each refresh and marked with a sentinel ID so
 * deletion can tell them apart.
 */
package com.valrenex.tokknox.gallery.album.shared;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.document.DriveBrowser;
import com.valrenex.tokknox.document.ImageViewerActivity;
import com.valrenex.tokknox.document.robospice.model.SharingHelper;
import com.valrenex.tokknox.document.robospice.model.SpiceSharedDocsDrive;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.media.MediaType;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SharedDriveBrowser extends DriveBrowser {

	private static final String TAG = "SharedDriveBrowser";

	/**
	 * Collects fragment arguments; build() requires a drive ID and a title resource, while view
	 * mode, media type, read-only and local-folder settings are optional.
	 */
	public static class Builder {

		private Bundle args = new Bundle();

		public Builder() {}

		public Builder setDriveId(@NonNull String groupId) {
			args.putString(ARGS_KEY_DRIVE_GROUP_ID, groupId);
			return this;
		}

		public Builder setDriveNameResourceId(int resId) {
			// Zero and negative IDs are rejected here because createDrive treats any value <= 0 as
			// a missing name.
			if (resId <= 0) {
				throw new IllegalArgumentException("Must supply a valid resource ID");
			}
			args.putInt("ArgsKey.driveNameResId", resId);
			return this;
		}

		public Builder setSpecificMediaType(@NonNull String type) {
			// Only types that MediaType.recognize accepts are stored, so a bad type fails at build
			// time instead of inside the fragment.
			if (!MediaType.recognize(type)) {
				throw new IllegalArgumentException("Must supply the type");
			}
			args.putString("ArgsKey.specificMediaType", type);
			return this;
		}

		public Builder setStartupViewMode(int viewMode) {
			// Only list and grid view modes are supported
			if (DriveBrowser.VIEW_MODE_LIST != viewMode && DriveBrowser.VIEW_MODE_GRID != viewMode) {
				throw new IllegalArgumentException("Unrecognized view mode");
			}
			args.putInt(ARGS_KEY_STARTUP_VIEW_MODE, viewMode);
			return this;
		}

		public Builder setCreateFoldersLocally(boolean createLocally) {
			args.putBoolean(ARGS_KEY_CREATE_FOLDERS_LOCALLY, createLocally);
			return this;
		}

		public Builder setReadOnly(boolean readOnly) {
			args.putBoolean(ARGS_KEY_READ_ONLY, readOnly);
			return this;
		}

		/**
		 * Both required keys are checked by presence only, so these exceptions fire when the
		 * setter was never called, not when it was called with a null value.
		 */
		public SharedDriveBrowser build() {
			if (!args.containsKey(ARGS_KEY_DRIVE_GROUP_ID)) {
				throw new UnsupportedOperationException("Missing drive ID");
			}
			if (!args.containsKey("ArgsKey.driveNameResId")) {
				throw new UnsupportedOperationException("Missing drive name resource ID");
			}

			SharedDriveBrowser f = new SharedDriveBrowser();
			f.setArguments(args);

			return f;
		}
	}

	private static final String ARGS_KEY_DRIVE_GROUP_ID = "ArgsKey.driveGroupId";
	private static final String ARGS_KEY_CREATE_FOLDERS_LOCALLY = "ArgsKey.createFoldersLocally";
	private static final String ARGS_KEY_READ_ONLY = "ArgsKey.readOnly";
	private static final String ARGS_KEY_STARTUP_VIEW_MODE = "ArgsKey.startupViewMode";

	private static final String STATE_KEY_DOWNLOADING_ITEM = "StateKey.downloadingItem";

	/**
	 * Filled by createDrive from the arguments; loadLocalFoldersInfo, saveLocalFoldersInfo and the
	 * SharingHelper depend on it afterwards.
	 */
	private String driveGroupId;
	private boolean createFoldersLocally;
	/**
	 * Non-null while a file download is pending; both attachment callbacks clear it, and
	 * onSaveInstanceState writes it out so onStart can resume the download.
	 */
	private DriveItem downloadingItem;

	private AttachmentsSource attSource;
	private AttachmentsSource.AttachmentsSourceListener attSourceListener;

	private SharingHelper helper;

	/**
	 * Every local folder node carries this same ID, so onDeleteItems can pick them out of a
	 * selection; it is not unique per folder.
	 */
	private static final String LOCAL_FOLDER_ID = "__Local_Folder__";
	private static final String PREF_FILE_LOCAL_FOLDERS = "LocalFolders.pref";
	/**
	 * List of (folder path, creator user ID) pairs; it is loaded only when createFoldersLocally is
	 * true, and every access is guarded by that flag.
	 */
	private List<Pair<String, String>> localFoldersInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The drive must already exist here, so the superclass has to create it during
		// super.onCreate.
		getActivity().setTitle(drive.getName());

		Bundle arguments = getArguments();
		if (arguments != null) {
			createFoldersLocally = arguments.getBoolean(ARGS_KEY_CREATE_FOLDERS_LOCALLY);
		}

		// Startup view mode applies only on first creation; on recreation viewMode keeps whatever
		// the superclass restored. VIEW_MODE_GRID is the fallback when the key is absent.
		if (savedInstanceState == null) {
			if (arguments != null) {
				viewMode = arguments.getInt(ARGS_KEY_STARTUP_VIEW_MODE, DriveBrowser.VIEW_MODE_GRID);
			}
		}
		else {
			// Restores a download that was still pending when the fragment was destroyed; onStart
			// then reopens it from cache or downloads it again.
			String json = savedInstanceState.getString(STATE_KEY_DOWNLOADING_ITEM);
			if (json != null) {
				downloadingItem = getGson().fromJson(json, DriveItem.class);
			}
		}

		if (createFoldersLocally) {
			// loadLocalFoldersInfo keys the preferences by driveGroupId, so this depends on
			// createDrive having already set that field.
			localFoldersInfo = loadLocalFoldersInfo();
		}

		attSource = new SpiceAttachmentsSource(getActivity(), new AttachmentsSpiceManager());
		// Both callbacks dismiss the progress dialog and clear downloadingItem. On success the
		// file is first passed to the media scanner and then opened with the pending item's type
		// and format.
		attSourceListener = new AttachmentsSource.SimpleAttachmentsSourceListener() {
			@Override
			public void onAttachmentDownloaded(AttachmentsSource source,
			                                   String attachmentName, String pathToDownloadedFile) {
				ProgressUtils.dismissProgressDialog(SharedDriveBrowser.this);
				MediaScannerConnection.scanFile(getActivity(), new String[] {pathToDownloadedFile}, null, null);
				openAttachment(Uri.fromFile(new File(pathToDownloadedFile)),
						downloadingItem.getType(), downloadingItem.getFormat());

				downloadingItem = null;
			}
			@Override
			public void onAttachmentNotFound(AttachmentsSource source, String attachmentName) {
				ProgressUtils.dismissProgressDialog(SharedDriveBrowser.this);

				Toast.makeText(getActivity(), R.string.error_msg_download_item_not_found, Toast.LENGTH_LONG).show();

				downloadingItem = null;
			}
		};

		helper = new SharingHelper(this, driveGroupId);
		helper.onCreate(savedInstanceState);
		helper.setSharingResultListener(new SharingHelper.SharingResultListener() {
			@Override
			public void onShareFolderCreated(SharingHelper sender) {
				drive.refresh();
				// If the switcher is showing its second child, it steps back to the first so the
				// refreshed content is visible; the same step follows every successful refresh
				// below.
				if (1 == viewSwitcher.getDisplayedChild()) {
					viewSwitcher.showPrevious();
				}

				Toast.makeText(getActivity(), R.string.info_msg_create_item, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailedToShareFolder(SharingHelper sender, SpiceException e) {
				ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_create_item);
			}
			@Override
			public void onItemsShared(SharingHelper sender) {
				drive.refresh();
				if (1 == viewSwitcher.getDisplayedChild()) {
					viewSwitcher.showPrevious();
				}

				Toast.makeText(getActivity(), R.string.info_msg_create_item, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailedToShareItems(SharingHelper sender, SpiceException e) {
				ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_share_media);
			}
			@Override
			public void onSharedItemsDeleted(SharingHelper sender, int deleted) {
				String msg;
				int duration;
				// A positive count refreshes and shows a plural message; for example, deleted = 3
				// formats numberOfItems with quantity 3. A count of 0 shows a longer error toast
				// instead.
				if (deleted > 0) {
					drive.refresh();
					if (1 == viewSwitcher.getDisplayedChild()) {
						viewSwitcher.showPrevious();
					}

					msg = String.format(getString(R.string.info_msg_delete_item_format),
							getResources().getQuantityString(
									R.plurals.numberOfItems, deleted, deleted));
					duration = Toast.LENGTH_SHORT;
				}
				else {
					msg = getString(R.string.error_msg_delete_item);
					duration = Toast.LENGTH_LONG;
				}

				Toast.makeText(getActivity(), msg, duration).show();
			}
			@Override
			public void onSharedItemsMoved(SharingHelper sender, int moved) {
				// The action mode ends before the outcome is checked, so the selection closes on
				// both success and failure.
				if (actionMode != null) {
					actionMode.finish();
				}

				String msg;
				int duration;
				if (moved > 0) {
					drive.refresh();
					if (1 == viewSwitcher.getDisplayedChild()) {
						viewSwitcher.showPrevious();
					}

					msg = String.format(getString(R.string.info_msg_move_item_format),
							getResources().getQuantityString(
									R.plurals.numberOfItems, moved, moved));
					duration = Toast.LENGTH_SHORT;
				}
				else {
					msg = getString(R.string.error_msg_move_item);
					duration = Toast.LENGTH_LONG;
				}

				Toast.makeText(getActivity(), msg, duration).show();
			}
			@Override
			public void onSharedItemsReadStatusUpdated(SharingHelper sender, int marked) {
				if (marked > 0) {
					TokKnoxLog.i(TAG, "%d items have been marked as read.", marked);
				}
				else {
					TokKnoxLog.e(TAG, "Failed to mark items as read!");
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The key is written only while a download is pending, so onCreate treats its absence as
		// meaning nothing is pending.
		if (downloadingItem != null) {
			outState.putString(STATE_KEY_DOWNLOADING_ITEM, getGson().toJson(downloadingItem));
		}
		helper.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		((SpiceSharedDocsDrive) drive).start(getActivity());

		attSource.addListener(attSourceListener);
		((SpiceAttachmentsSource) attSource).onStart();
		helper.onStart();

		String activeRequest = helper.getRequestInProgress();
		// While any helper request other than "MarkDriveItems" is in progress, neither the
		// download resume nor the mount is started here.
		if (activeRequest == null || StringUtils.equals(activeRequest, "MarkDriveItems")) {
			if (downloadingItem != null) {
				File file = attSource.getCacheCopy(downloadingItem.getName(), downloadingItem.getType());
				// A cached copy is handed straight to the success callback, as if the download had
				// just finished; without one, the download starts again.
				if (file != null && file.exists()) {
					attSourceListener.onAttachmentDownloaded(attSource, downloadingItem.getName(), file.getAbsolutePath());
				}
				else {
					attSource.download(downloadingItem.getName(), downloadingItem.getType());
				}
			}
			else if (content == null) {
				drive.mount();
			}
		}
	}

	@Override
	public void onStop() {
		// Tears down in the reverse order of onStart, and calls the superclass last.
		helper.onStop();

		((SpiceAttachmentsSource) attSource).onStop();
		attSource.removeListener(attSourceListener);

		((SpiceSharedDocsDrive) drive).stop();

		super.onStop();
	}

	@Override
	protected void onDriveRefreshed() {
		// Walks the whole tree and collects the newly added items created by other users, then
		// marks them read in one request. For example, a new item by another user is sent, while a
		// new item by the current user is not.
		final HashSet<String> newItemIds = new HashSet<>();
		final String currentUserId = Session.getCurrent().getUserId();
		content.breadthFirstTraversal(new Tree.OnNodeTraversalListener<DriveItem>() {
			@Override
			public void onNodeVisited(Tree<DriveItem> tree, Tree.Node<DriveItem> node) {
				DriveItem item = node.getData();
				if (item.isNewlyAdded() && !StringUtils.equals(currentUserId, item.getCreatorId())) {
					newItemIds.add(item.getId());
				}
			}
		});
		if (newItemIds.size() > 0) {
			helper.updateSharedItemReadStatus(newItemIds, true);
		}

		if (createFoldersLocally) {
			// Re-add the locally created folders to the refreshed drive content
			for (Pair<String, String> info : localFoldersInfo) {
				if (StringUtils.equals(currentUserId, info.second)) {
					// Only folders created by the current user
					createLocalFolderInDrive(info.first, currentUserId);
				}
			}
		}

		// Runs last so the superclass sees the tree with the local folders already added back.
		super.onDriveRefreshed();
	}

	@Override
	protected void onDriveItemClicked(int position, Tree.Node<DriveItem> item) {
		DriveItem driveItem = item.getData();
		String type = driveItem.getType();
		// Images open in the viewer with the item passed as JSON. Video, audio and doc items open
		// from the cache, or else start a download whose result arrives in attSourceListener. Any
		// other type falls through to the superclass.
		if (StringUtils.equalsIgnoreCase("image", type)) {
			startActivity(new Intent(getActivity(), ImageViewerActivity.class)
							.putExtra("IntentKey.driveItem", getGson().toJson(driveItem))
			);
		}
		else if (StringUtils.equalsIgnoreCase("video", type) ||
				StringUtils.equalsIgnoreCase("audio", type) ||
				StringUtils.equalsIgnoreCase("doc", type)) {
			File file = attSource.getCacheCopy(driveItem.getName(), type);
			if (file != null) {
				openAttachment(Uri.fromFile(file), type, driveItem.getFormat());
			}
			else {
				downloadingItem = driveItem;

				ProgressUtils.showProgressDialog(this, R.string.progress_msg_download_item);
				attSource.download(driveItem.getName(), type);
			}
		}
		else {
			super.onDriveItemClicked(position, item);
		}
	}

	@Override
	protected Drive createDrive(Bundle state) {
		// -1 is the default so that missing arguments fail the check below.
		int nameResId = -1;
		boolean readOnly = false;

		Bundle arguments = getArguments();
		if (arguments != null) {
			driveGroupId = arguments.getString(ARGS_KEY_DRIVE_GROUP_ID);
			nameResId = arguments.getInt("ArgsKey.driveNameResId");
			readOnly = arguments.getBoolean(ARGS_KEY_READ_ONLY);
		}

		if (driveGroupId == null) {
			throw new IllegalArgumentException("Missing drive group ID in fragment arguments or saved instance state");
		}
		if (nameResId <= 0) {
			throw new IllegalArgumentException("Missing resource ID of the name of the drive in fragment arguments or saved instance state");
		}

		return new SpiceSharedDocsDrive(getString(nameResId), driveGroupId, readOnly);
	}

	@Override
	protected void onCreateNewFolder(@NonNull String path) {
		// A local folder is recorded, persisted and added to the tree at once. Calling the
		// superclass's onDriveRefreshed directly skips this class's read-status pass and the
		// re-adding of all local folders. Otherwise the server creates the folder, and the result
		// comes back through onShareFolderCreated.
		if (createFoldersLocally) {
			String userId = Session.getCurrent().getUserId();
			localFoldersInfo.add(Pair.create(path, userId));
			saveLocalFoldersInfo();

			createLocalFolderInDrive(path, userId);
			super.onDriveRefreshed();
		}
		else {
			helper.createSharedFolder(path);
		}
	}

	@Override
	protected void onImportItems(@NonNull String path, @NonNull List<Uri> uris) {
		// shareItems takes two parallel lists, so the target path is repeated once per URI; for
		// example, 3 URIs imported into "/a" give ["/a", "/a", "/a"].
		int numOfUris = uris.size();
		ArrayList<String> folders = new ArrayList<>(numOfUris);
		for (int i = 0; i < numOfUris; ++i) {
			folders.add(path);
		}
		helper.shareItems(folders, uris);
	}

	@Override
	protected void onMoveItems(@NonNull List<Tree.Node<DriveItem>> items, @NonNull String path) {
		helper.moveSharedItems(items, path);
	}

	@Override
	protected void onDeleteItems(@NonNull List<Tree.Node<DriveItem>> items) {
		// Local folders are recognised by the sentinel ID combined with the folder flag, and only
		// when local folders are enabled.
		List<Tree.Node<DriveItem>> localFolders = null;
		if (createFoldersLocally) {
			for (Tree.Node<DriveItem> item : items) {
				if (StringUtils.equals(LOCAL_FOLDER_ID, item.getData().getId())) {
					if (item.getData().isFolder()) {
						if (localFolders == null) {
							localFolders = new LinkedList<>();
						}
						localFolders.add(item);
					}
				}
			}
		}

		if (localFolders != null) {
			// Works on a copy so that the caller's list is left unchanged when the local folders
			// are removed from it.
			items = new ArrayList<>(items);
			items.removeAll(localFolders);

			boolean commitLocalFolders = false;
			for (Tree.Node<DriveItem> item : localFolders) {
				// Each local folder is detached from the tree, and its stored pair is found by
				// full path. The preferences are written once at the end, and only if at least one
				// pair matched.
				String path = DriveUtils.getFullPath(item);
				Tree.Node<DriveItem> parent = item.getParent();
				parent.removeChild(item);

				Pair<String, String> info = null;
				for (Pair<String, String> i : localFoldersInfo) {
					if (StringUtils.equals(i.first, path)) {
						info = i;
						break;
					}
				}
				if (info != null) {
					localFoldersInfo.remove(info);
					commitLocalFolders = true;
				}
			}
			if (commitLocalFolders) {
				// Commit local folder deletion
				saveLocalFoldersInfo();
			}

			// When the selection held only local folders, the helper is never called: the count is
			// reported here and the view is refreshed locally. In a mixed selection, the helper's
			// delete toast reports only the shared items.
			if (items.size() == 0) {
				Toast.makeText(getActivity(), String.format(getString(R.string.info_msg_delete_item_format),
						getResources().getQuantityString(
								R.plurals.numberOfItems, localFolders.size(), localFolders.size())),
						Toast.LENGTH_SHORT).show();
				super.onDriveRefreshed();
				return;
			}
		}

		helper.deleteSharedItems(items);
	}

	@Override
	protected boolean isDriveItemSelectableInContextualActionMode(int position, @NonNull Tree.Node<DriveItem> item) {
		// In image or video albums, staff may select any item. Everyone else may select only items
		// they created, and folders only when they are empty; for example, the user's own folder
		// with one child is not selectable.
		if (StringUtils.equalsIgnoreCase(specificMediaType, "image") ||
				StringUtils.equalsIgnoreCase(specificMediaType, "video")) {
			Session session = Session.getCurrent();
			if (StringUtils.equalsIgnoreCase("staff", session.getRole())) {
				// Staff users can select any item in shared albums
				return true;
			}
		}

		boolean selectable = true;
		if (!StringUtils.equals(Session.getCurrent().getUserId(), item.getData().getCreatorId())) {
			selectable = false;
		}
		else if (item.getData().isFolder() && item.hasChildren()) {
			// Only folders without children can be selected for deletion and moving
			selectable = false;
		}

		return selectable;
	}

	private List<Pair<String, String>> loadLocalFoldersInfo() {
		SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_LOCAL_FOLDERS, Context.MODE_PRIVATE);
		String json = prefs.getString(driveGroupId, null);
		// A missing key gives a new empty list that can still be added to, so later add calls
		// succeed.
		return json != null
				? GsonFactory.obtain().<List<Pair<String, String>>>fromJson(json, new TypeToken<List<Pair<String, String>>>() { }.getType())
				: new ArrayList<Pair<String, String>>();
	}

	private void saveLocalFoldersInfo() {
		SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_LOCAL_FOLDERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// An empty list removes the key instead of storing an empty JSON array, so the next load
		// also yields an empty list. apply() writes asynchronously.
		if (localFoldersInfo.size() == 0) {
			edit.remove(driveGroupId).apply();
		}
		else {
			edit.putString(driveGroupId, GsonFactory.obtain().toJson(localFoldersInfo)).apply();
		}
	}

	private void createLocalFolderInDrive(String path, String creatorId) {
		// Builds the folder at the given path in the current content tree and stamps the sentinel
		// ID on it, which onDeleteItems relies on.
		Tree.Node<DriveItem> node = content.buildFolder(path, creatorId);
		DriveItem folder = node.getData();
		folder.setId(LOCAL_FOLDER_ID);
	}
}
