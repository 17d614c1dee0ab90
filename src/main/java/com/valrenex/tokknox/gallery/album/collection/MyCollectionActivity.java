package com.valrenex.tokknox.gallery.album.collection;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.document.ChooseFolderDialog;
import com.valrenex.tokknox.document.DriveBrowser;
import com.valrenex.tokknox.document.NewFolderDialog;
import com.valrenex.tokknox.document.robospice.model.ImportHelper;
import com.valrenex.tokknox.document.sqlite.model.SqliteDocsDrive;
import com.valrenex.tokknox.document.sqlite.provider.DocsContract;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gallery.ui.DeleteMediaDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.Tree;

import java.util.List;

/**
 * The user's own documents and media kept on this device: the media table for photos and videos
 * (extra "arg_media_type" = image | video), the document table without it.
 */
public class MyCollectionActivity extends TokKnoxActivity implements AlertDialogFragment.OnClickListener,
        NewFolderDialog.OnCreateNewFolderListener,
        ChooseFolderDialog.OnFolderChosenListener {

    static final String COLLECTION_FRAGMENT_TAG = "CollectionFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // After recreation the fragment manager restores the browser under its tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer,
                            CollectionBrowser.newInstance(getIntent().getStringExtra("arg_media_type")),
                            COLLECTION_FRAGMENT_TAG)
                    .commit();
        }
    }

    private CollectionBrowser getBrowser() {
        return (CollectionBrowser) getSupportFragmentManager().findFragmentByTag(COLLECTION_FRAGMENT_TAG);
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        if (dialog instanceof DeleteMediaDialog && DialogInterface.BUTTON_POSITIVE == which) {
            getBrowser().deleteItems();
        }
    }

    @Override
    public void onCreateNewFolder(NewFolderDialog dialog, @NonNull String folder) {
        getBrowser().createNewFolder(folder);
    }

    @Override
    public void onFolderChosen(ChooseFolderDialog dialog, String folder) {
        getBrowser().moveItems(folder);
    }

    /**
     * Browses the local drive; every change goes through {@link ImportHelper} to the provider, whose
     * change notice makes the drive's loader deliver the new content.
     */
    public static class CollectionBrowser extends DriveBrowser {

        private ImportHelper helper;

        public static CollectionBrowser newInstance(String specificMediaType) {
            Bundle args = new Bundle();
            args.putInt(ARGS_KEY_DRIVE_NAME_RES_ID, R.string.activity_gallery_my_collection);
            if (specificMediaType != null) {
                args.putString(ARGS_KEY_SPECIFIC_MEDIA_TYPE, specificMediaType);
            }
            CollectionBrowser f = new CollectionBrowser();
            f.setArguments(args);
            return f;
        }

        private Uri getContentUri() {
            return null != specificMediaType
                    ? DocsContract.Media.getContentUri(getActivity())
                    : DocsContract.Document.getContentUri(getActivity());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            getActivity().setTitle(drive.getName());
            // Media start in grid view, documents in list view, as in the shared album.
            if (null == savedInstanceState && null == specificMediaType) {
                viewMode = VIEW_MODE_LIST;
            }

            helper = new ImportHelper(getContentUri(), this);
            helper.onCreate(savedInstanceState);
            helper.setImportResultListener(new ImportHelper.SimpleImportResultListener() {
                @Override
                public void onFolderCreated(ImportHelper helper) {
                    Toast.makeText(getActivity(), R.string.info_msg_create_item, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailedToImportFolder(ImportHelper helper, SpiceException e) {
                    ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_create_item);
                }

                @Override
                public void onItemsImported(ImportHelper helper) {
                    Toast.makeText(getActivity(), R.string.info_msg_create_item, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailedToImportItems(ImportHelper helper, SpiceException e) {
                    ProgressUtils.showErrorToast(getActivity(), e, R.string.general_error_file_save_failure);
                }

                @Override
                public void onItemsDeleted(ImportHelper helper, int deleted) {
                    Toast.makeText(getActivity(), deleted > 0
                            ? String.format(getString(R.string.info_msg_delete_item_format),
                                    getResources().getQuantityString(R.plurals.numberOfItems, deleted, deleted))
                            : getString(R.string.error_msg_delete_item), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onItemsMoved(ImportHelper helper, int moved) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    Toast.makeText(getActivity(), moved > 0
                            ? String.format(getString(R.string.info_msg_move_item_format),
                                    getResources().getQuantityString(R.plurals.numberOfItems, moved, moved))
                            : getString(R.string.error_msg_move_item), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            helper.onSaveInstanceState(outState);
        }

        @Override
        public void onStart() {
            super.onStart();
            helper.onStart();
            // Binds this drive to its loader again, e.g. after recreation.
            drive.mount();
        }

        @Override
        public void onStop() {
            helper.onStop();
            super.onStop();
        }

        @Override
        protected Drive createDrive(Bundle savedInstanceState) {
            return new SqliteDocsDrive(getString(getArguments().getInt(ARGS_KEY_DRIVE_NAME_RES_ID)),
                    getContentUri(), this);
        }

        @Override
        protected boolean isDriveItemSelectableInContextualActionMode(int position, @NonNull Tree.Node<DriveItem> item) {
            // Only empty folders, as in the shared album.
            return !(item.getData().isFolder() && item.hasChildren());
        }

        @Override
        protected void onCreateNewFolder(@NonNull String path) {
            helper.createFolder(path);
        }

        @Override
        protected void onImportItems(@NonNull String path, @NonNull List<Uri> items) {
            helper.importItems(path, items);
        }

        @Override
        protected void onDeleteItems(@NonNull List<Tree.Node<DriveItem>> items) {
            helper.deleteItems(items);
        }

        @Override
        protected void onMoveItems(@NonNull List<Tree.Node<DriveItem>> selections, @NonNull String path) {
            helper.moveItems(selections, path);
        }
    }
}
