/*
 * Hosts one SharedDriveBrowser fragment under a fixed tag and forwards dialog results to it. On
 * first creation it fills a builder from the intent extras and commits the fragment. On recreation
 * the fragment manager restores that fragment, so the tag lookups in the callbacks still find it.
 * Confirmed deletions (positive button only), new folder names and chosen destination folders are
 * passed to the fragment's deleteItems, createNewFolder and moveItems.
 */
package com.valrenex.tokknox.gallery.album.shared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.document.ChooseFolderDialog;
import com.valrenex.tokknox.document.DriveBrowser;
import com.valrenex.tokknox.document.NewFolderDialog;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gallery.ui.DeleteMediaDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;

public class SharedAlbumActivity extends TokKnoxActivity implements AlertDialogFragment.OnClickListener,
		NewFolderDialog.OnCreateNewFolderListener,
		ChooseFolderDialog.OnFolderChosenListener {

	static final String ALBUM_FRAGMENT_TAG = "AlbumFragment";

	public static final String EXTRA_VIDEO_GROUP_ID = "IntentKey.videoGroupId";
	public static final String EXTRA_CREATE_FOLDERS_LOCALLY = "IntentKey.createFoldersLocally";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_app_bar_activity);
		setUpAppBar(R.id.appBar);

		// Only on first creation: after recreation the restored fragment, with its saved state, is
		// kept rather than replaced by a fresh one.
		if (savedInstanceState == null) {
			SharedDriveBrowser.Builder builder = new SharedDriveBrowser.Builder();
			buildSharedDrive(builder);

			SharedDriveBrowser f = builder.build();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentContainer, f, ALBUM_FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void onClick(AlertDialogFragment dialog, int which) {
		// Other dialogs and the negative or neutral buttons are ignored, so only a positive answer
		// on a delete dialog deletes anything.
		if (dialog instanceof DeleteMediaDialog && DialogInterface.BUTTON_POSITIVE == which) {
			SharedDriveBrowser f = (SharedDriveBrowser) getSupportFragmentManager()
					.findFragmentByTag(ALBUM_FRAGMENT_TAG);
			f.deleteItems();
		}
	}

	@Override
	public void onCreateNewFolder(NewFolderDialog dialog, String folder) {
		SharedDriveBrowser f = (SharedDriveBrowser) getSupportFragmentManager()
				.findFragmentByTag(ALBUM_FRAGMENT_TAG);
		f.createNewFolder(folder);
	}

	@Override
	public void onFolderChosen(ChooseFolderDialog dialog, String folder) {
		SharedDriveBrowser f = (SharedDriveBrowser) getSupportFragmentManager()
				.findFragmentByTag(ALBUM_FRAGMENT_TAG);
		f.moveItems(folder);
	}

	/**
	 * Copies the drive ID and the local-folder flag from the extras; the flag defaults to false.
	 * The "arg_media_type" extra then decides both the startup view mode and the title resource.
	 * Builder.build() throws unless a drive ID and a title resource have both been set.
	 */
	protected void buildSharedDrive(@NonNull SharedDriveBrowser.Builder builder) {
		builder.setDriveId(getIntent().getStringExtra(EXTRA_VIDEO_GROUP_ID))
				.setCreateFoldersLocally(getIntent().getBooleanExtra(EXTRA_CREATE_FOLDERS_LOCALLY, false));

		String specificMediaType = getIntent().getStringExtra("arg_media_type");
		if (specificMediaType != null)  {
			// Media albums start in grid view, documents in list view
			builder.setSpecificMediaType(specificMediaType)
					.setStartupViewMode(DriveBrowser.VIEW_MODE_GRID)
					.setDriveNameResourceId(R.string.activity_gallery_shared_album);
		}
		else {
			builder.setStartupViewMode(DriveBrowser.VIEW_MODE_LIST)
					.setDriveNameResourceId(R.string.activity_gallery_shared_docs);
		}
	}
}
