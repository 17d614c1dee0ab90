/*
 * A fragment base that shows a tree of drive items as a grid or a one-column list. It lets the
 * user walk into folders and back up, open media, import local media, create folders, and select
 * items in a contextual action mode to move or delete them. A Drive made by the subclass reports
 * new DriveContent through a listener; onDriveContentLoaded copies or filters it into the content
 * field, and onDriveRefreshed then builds or updates the adapter from it. The content, user names
 * and view mode survive recreation as Gson JSON and ints in the saved-state bundle, and the
 * adapter saves its own state into the same bundle. Subclasses decide which items are selectable
 * and carry out the create, import, move and delete requests.
 */
package com.valrenex.tokknox.document;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.tokknox.document.widget.DriveBrowserAdapter;
import com.valrenex.tokknox.document.widget.GridViewBrowserAdapter;
import com.valrenex.tokknox.document.widget.ListViewBrowserAdapter;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gallery.ui.DeleteMediaDialog;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.MediaUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment passes itself as the callback for every contextual action bar it starts, so the
 * four ActionMode methods at the end drive selection mode.
 */
public abstract class DriveBrowser extends Fragment implements ActionMode.Callback {

    //////////////////////////////////////////////
    //
    // Constants.
    //
    //////////////////////////////////////////////

    private static final String TAG = "DriveBrowser";

    /**
     * Read as an int resource id and passed to ChooseFolderDialog when moving items.
     */
    protected static final String ARGS_KEY_DRIVE_NAME_RES_ID = "ArgsKey.driveNameResId";
    /**
     * When set, the browser is rooted at the folder "/<type>" and shows only folders and items of
     * that type.
     */
    protected static final String ARGS_KEY_SPECIFIC_MEDIA_TYPE = "ArgsKey.specificMediaType";

    /**
     * Content and user names are stored as Gson JSON strings; the view mode is stored as a plain
     * int.
     */
    private static final String STATE_KEY_DRIVE_CONTENT = "StateKey.driveContent";
    private static final String STATE_KEY_USER_NAMES = "StateKey.userNames";
    private static final String STATE_KEY_VIEW_MODE = "StateKey.viewMode";

    /**
     * Matches the media picker's result in onActivityResult.
     */
    private static final int REQ_CODE_IMPORT = 1;

    /**
     * In list mode the grid is given one column; grid mode uses a column count from resources.
     */
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_GRID = 1;

    //////////////////////////////////////////////
    //
    // Member variables.
    //
    //////////////////////////////////////////////

    protected ViewSwitcher viewSwitcher;
    protected GridView itemsGrid;
    protected FloatingActionButton addButton;

    /**
     * Built by the subclass in onCreate, so it exists before any view callback runs.
     */
    protected Drive drive;
    private Drive.DriveListener driveListener;

    /**
     * The browser's own copy of the drive tree, replaced on every refresh; null until the first
     * load or restore.
     */
    protected DriveContent content;
    protected int viewMode = VIEW_MODE_GRID;

    protected String specificMediaType;
    /**
     * Null until onDriveRefreshed first runs; it is set back to null on a view-mode switch to
     * force a rebuild as the other adapter type.
     */
    protected DriveBrowserAdapter adapter;

    /**
     * Non-null only while contextual mode runs; click handlers check it to toggle selection
     * instead of navigating.
     */
    protected ActionMode actionMode;

    /**
     * Created once per fragment and reused when the view is recreated.
     */
    private PauseOnScrollListener pauseOnScrollListener;

    /**
     * Only set when user names were not restored from saved state.
     */
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * Maps user id to display name; only the list adapter shows these names.
     */
    private Map<String, String> userNames;

    private Gson gson;

    //////////////////////////////////////////////
    //
    // Fragment lifecycle.
    //
    //////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (null != args) {
            specificMediaType = args.getString(ARGS_KEY_SPECIFIC_MEDIA_TYPE);
        }

        // viewMode is always present here because onSaveInstanceState writes it unconditionally.
        if (null != savedInstanceState) {
            viewMode = savedInstanceState.getInt(STATE_KEY_VIEW_MODE);

            String json = savedInstanceState.getString(STATE_KEY_DRIVE_CONTENT);
            if (null != json) {
                content = getGson().fromJson(json, DriveContent.class);
                // Gson only fills fields, so DriveContent gets this hook to finish its setup after
                // deserialising.
                content.onDeserializedFromJson();
            }

            json = savedInstanceState.getString(STATE_KEY_USER_NAMES);
            if (null != json) {
                // The TypeToken keeps the generic Map<String, String> type that a plain class
                // literal would lose.
                userNames = getGson().fromJson(json, new TypeToken<Map<String, String>> () {}.getType());
            }
        }

        // The saved state is passed on so the subclass can restore its drive.
        drive = createDrive(savedInstanceState);
        // Registered in onStart and removed in onStop; refresh failures are ignored, so the last
        // content stays on screen.
        driveListener = new Drive.SimpleDriveListener() {
            @Override
            public void onDriveRefreshed(@NonNull Drive drive, @NonNull DriveContent content) {
                // The content must be copied or filtered first, because onDriveRefreshed builds
                // the adapter from that field.
                onDriveContentLoaded(drive, content);
                DriveBrowser.this.onDriveRefreshed();
            }

            @Override
            public void onDriveFailedToRefresh(@NonNull Drive drive, Exception e) {}
        };

        // When names were restored, no users source is created, and onStart and onStop skip it.
        if (null == userNames) {
            usersSource = new SpiceUsersSource(getActivity());
            usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
                @Override
                public void onUsersLoaded(UsersSource source, UsersList users) {
                    userNames = new HashMap<>();
                    for (User u : users) {
                        userNames.put(u.getUserId(), UserFormatter.formatName(u));
                    }
                    // Put after the loop so the current user's entry is always replaced by the
                    // "me" string.
                    userNames.put(Session.getCurrent().getUserId(), getString(R.string.user_name_me));

                    // A grid adapter shows no names; a list adapter made later picks the names up
                    // in onDriveRefreshed.
                    if (null != adapter && adapter instanceof ListViewBrowserAdapter) {
                        ((ListViewBrowserAdapter)adapter).setUserNames(userNames);
                    }
                }

                @Override
                public void onUsersNotFoundInCache(UsersSource source) {
                    TokKnoxLog.i(TAG, "Users list not found in cache. Let's load from network.");
                    // onStart asks with load(true); on a cache miss this retries with load(false),
                    // which, per the log, fetches from the network.
                    usersSource.load(false);
                }
            };
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_VIEW_MODE, viewMode);
        if (null != content) {
            outState.putString(STATE_KEY_DRIVE_CONTENT, getGson().toJson(content));
        }
        if (null != userNames) {
            outState.putString(STATE_KEY_USER_NAMES, getGson().toJson(userNames));
        }
        if (null != adapter) {
            // The adapter writes its own state into the same bundle, and onViewStateRestored reads
            // it back.
            adapter.saveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drive_browser, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        viewSwitcher = (ViewSwitcher)layout.findViewById(R.id.viewSwitcher);
        itemsGrid = (GridView)layout.findViewById(android.R.id.list);
        // One column gives the list look; the adapter type is chosen separately in
        // onDriveRefreshed.
        itemsGrid.setNumColumns(VIEW_MODE_LIST == viewMode ? 1 : getResources().getInteger(R.integer.drive_browser_grid_view_column_count));
        itemsGrid.setEmptyView(layout.findViewById(R.id.emptyText));

        itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // VIEW_TYPE_UP_BUTTON is the "up" entry leading to the parent folder.
                if (DriveBrowserAdapter.VIEW_TYPE_UP_BUTTON == adapter.getItemViewType(position)) {
                    // The up entry is ignored while items are being selected.
                    if (null == actionMode) {
                        onUpButtonClicked();
                    }
                } else {
                    if (null != actionMode) {
                        // The subclass decides which items may be selected; taps on other items do
                        // nothing in this mode.
                        if (isDriveItemSelectableInContextualActionMode(position, (Tree.Node<DriveItem>)adapter.getItem(position))) {
                            // toggleSelection returns the new selected count; when it reaches zero
                            // the mode finishes, and onDestroyActionMode then turns selections
                            // off.
                            int numSelected = adapter.toggleSelection(position);
                            if (numSelected > 0) {
                                actionMode.setTitle(String.format(getString(R.string.contextual_action_bar_selected_count), numSelected));
                                // Invalidation re-runs onPrepareActionMode, which shows or hides
                                // Move according to whether a folder is selected.
                                actionMode.invalidate();
                            } else {
                                actionMode.finish();
                            }
                        }
                    } else {
                        onDriveItemClicked(position, (Tree.Node<DriveItem>)adapter.getItem(position));
                    }
                }
            }
        });

        itemsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // A long press starts selection mode only on a selectable item that is not the up
                // entry, and only when no mode is running; returning false leaves the event
                // unhandled.
                if(DriveBrowserAdapter.VIEW_TYPE_UP_BUTTON != adapter.getItemViewType(position) &&
                        null == actionMode &&
                        isDriveItemSelectableInContextualActionMode(position, (Tree.Node<DriveItem>)adapter.getItem(position))) {

                    // Selections are enabled before the toggle, so the pressed item becomes the
                    // first selected one, and the title starts at 1.
                    adapter.enableSelections(true);
                    adapter.toggleSelection(position);
                    // Starting the mode calls onCreateActionMode on this fragment.
                    actionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(DriveBrowser.this);
                    actionMode.setTitle(String.format(getString(R.string.contextual_action_bar_selected_count), 1));

                    return true;
                }

                return false;
            }
        });

        if (null == pauseOnScrollListener) {
            // Image loading pauses during a fling but not during a normal scroll.
            pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
        }
        itemsGrid.setOnScrollListener(pauseOnScrollListener);

        addButton = (FloatingActionButton)layout.findViewById(R.id.fab);
        // INVISIBLE hides the button on read-only drives but keeps its layout space.
        if (drive.isReadOnly()) {
            addButton.setVisibility(View.INVISIBLE);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks one or more local items, limited to specificMediaType when it is set,
                    // shown through a chooser.
                    Intent intent = new MediaUtils.MediaPickerIntentBuilder()
                            .setMediaType(specificMediaType)
                            .setLocalOnly(true)
                            .setMultipleAllowed(true)
                            .setWrapByChooser(true, "Import an item")
                            .build();
                    startActivityForResult(intent, REQ_CODE_IMPORT);
                }
            });
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // With no content yet there is nothing to show; the first drive refresh builds the adapter
        // later.
        if (null != content) {
            onDriveRefreshed();

            if (null != savedInstanceState) {
                // onDriveRefreshed has just made a fresh adapter at the root folder, and this puts
                // back the saved folder and selections.
                adapter.restoreInstanceState(savedInstanceState);

                Tree.Node<DriveItem> curFolder = adapter.getCurrentFolder();
                // Only the root has no parent, so the root shows the drive's name instead of a
                // folder name.
                if (null != curFolder.getParent()) {
                    getActivity().setTitle(curFolder.getData().getDisplayName());
                } else {
                    getActivity().setTitle(drive.getName());
                }

                int selCount = adapter.getSelectedCount();
                // Restarts contextual mode when restored selections exist and no mode is already
                // running.
                if (selCount > 0 && null == actionMode) {
                    actionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(DriveBrowser.this);
                    actionMode.setTitle(String.format(getString(R.string.contextual_action_bar_selected_count), selCount));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so refresh callbacks only arrive while the
        // fragment is started.
        drive.addListener(driveListener);
        if (null != usersSource) {
            usersSource.addListener(usersSourceListener);
            ((SpiceUsersSource)usersSource).start();
            usersSource.load(true);
        }
    }

    @Override
    public void onStop() {
        // Torn down in the reverse order of onStart.
        if (null != usersSource) {
            ((SpiceUsersSource)usersSource).stop();
            usersSource.removeListener(usersSourceListener);
        }
        drive.removeListener(driveListener);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_shared_drive_browser, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A null adapter means no content is loaded yet, so New folder, view mode and the add
        // button are hidden.
        if (null != adapter) {
            menu.findItem(R.id.action_new_folder).setVisible(!drive.isReadOnly());
            if (null != addButton) {
                addButton.setVisibility(drive.isReadOnly() ? View.INVISIBLE : View.VISIBLE);
            }

            MenuItem viewModeItem = menu.findItem(R.id.action_view_mode);
            viewModeItem.setVisible(true);
            // The icon shows the mode a tap switches to: a grid icon while in list mode.
            viewModeItem.setIcon(VIEW_MODE_LIST == viewMode ? R.drawable.ic_grid_on_white_24dp : R.drawable.ic_list_white_24dp);
        } else {
            menu.findItem(R.id.action_new_folder).setVisible(false);
            menu.findItem(R.id.action_view_mode).setVisible(false);
            if (null != addButton) {
                addButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (R.id.action_new_folder == itemId) {
            // The dialog targets the folder the user is currently viewing.
            NewFolderDialog dialog = NewFolderDialog.newInstance(adapter.getCurrentFolder());
            dialog.show(getChildFragmentManager(), "NewFolderDialog");
        } else if (R.id.action_view_mode == itemId) {
            if (VIEW_MODE_LIST == viewMode) {
                viewMode = VIEW_MODE_GRID;
                itemsGrid.setNumColumns(getResources().getInteger(R.integer.drive_browser_grid_view_column_count));
            } else {
                viewMode = VIEW_MODE_LIST;
                itemsGrid.setNumColumns(1);
            }

            // The current folder is kept because the rebuilt adapter starts at the root; clearing
            // adapter makes onDriveRefreshed create the other adapter type.
            Tree.Node<DriveItem> curFolder = adapter.getCurrentFolder();
            adapter = null;
            onDriveRefreshed();
            adapter.setCurrentFolder(curFolder);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_IMPORT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                LinkedList<Uri> uris = new LinkedList<>();
                // Multiple picks come back in ClipData, which exists only from Jelly Bean on. A
                // single pick may come back only in getData. When both are present, getData can
                // repeat an item from the clip, so it is added only when not already in the list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData clipData = data.getClipData();
                    // Clip data can be null, for example when the picker returns a single item
                    // only in getData.
                    int count = clipData != null ? clipData.getItemCount() : 0;
                    for (int index = 0; index < count; index++) {
                        uris.add(clipData.getItemAt(index).getUri());
                    }
                }

                if (null != data.getData() && !uris.contains(data.getData())) {
                    uris.add(data.getData());
                }

                // Imports go into the folder being viewed, given as a full path.
                String path = DriveUtils.getFullPath(adapter.getCurrentFolder());
                onImportItems(path, uris);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //////////////////////////////////////////////
    //
    // Public APIs.
    //
    //////////////////////////////////////////////

    public final void createNewFolder(@NonNull String name) {
        String path = DriveUtils.getFullPath(adapter.getCurrentFolder());
        // Avoids a double slash at the root: "/" with "Trips" gives "/Trips", while "/Photos" with
        // "Trips" gives "/Photos/Trips".
        if (StringUtils.equals("/", path)) {
            onCreateNewFolder(path + name);
        } else {
            onCreateNewFolder(path + "/" + name);
        }
    }

    public final void moveItems(@NonNull String path) {
        // Moving works on the current selections, which exist only in contextual mode.
        if (null == actionMode) {
            throw new UnsupportedOperationException("Must be in contextual action mode");
        }

        // Read before any actionMode.finish(), which runs onDestroyActionMode and turns selections
        // off.
        List<Tree.Node<DriveItem>> selections = adapter.getSelectedItems();
        String currentPath = DriveUtils.getFullPath(adapter.getCurrentFolder());
        // Moving into the folder the items already sit in does nothing but end the mode and show a
        // toast with the plural count; otherwise the mode is left running for the subclass.
        if (StringUtils.equals(currentPath, path)) {
            if (null != actionMode) {
                actionMode.finish();
            }

            int count = selections.size();
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.info_msg_move_item_no_op),
                        getResources().getQuantityString(R.plurals.numberOfItems, count, count)),
                    Toast.LENGTH_SHORT).show();
        } else {
            onMoveItems(selections, path);
        }
    }

    public final void deleteItems() {
        // Taken before finishing the mode, for the same reason as in moveItems.
        List<Tree.Node<DriveItem>> toBeDeleted = adapter.getSelectedItems();

        if (null != actionMode) {
            actionMode.finish();
        }

        onDeleteItems(toBeDeleted);
    }

    //////////////////////////////////////////////
    //
    // Implementation details.
    //
    //////////////////////////////////////////////

    protected abstract Drive createDrive(Bundle savedInstanceState);

    protected void onDriveContentLoaded(@NonNull Drive drive, @NonNull DriveContent content) {
        // In filtered mode a new tree is built whose root holds only "/<type>"; for type "image",
        // a folder "/image" is copied from the drive or created if missing.
        if (null != specificMediaType) {
            DriveContent modified = DriveContent.create();
            Tree.Node<DriveItem> root = modified.getRoot();
            Tree.Node<DriveItem> mediaTypeFolder = content.findFolder("/" + specificMediaType);
            if (null == mediaTypeFolder) {
                // buildFolder makes an empty folder, so onDriveRefreshed can always find
                // "/<type>".
                mediaTypeFolder = modified.buildFolder("/" + specificMediaType, null);
            } else {
                // A shallow copy is attached so that the drive's own tree is not re-parented.
                mediaTypeFolder = mediaTypeFolder.shallowCopy();
                root.addChild(mediaTypeFolder);
            }

            // Only top-level loose items are examined; items of the matching type, compared
            // case-insensitively, are moved under the type folder.
            if (content.getRoot().hasChildren()) {
                for (Tree.Node<DriveItem> node : content.getRoot().getChildren()) {
                    DriveItem item = node.getData();
                    // Both isFolder() and type "folder" count as folders throughout this class, so
                    // neither kind is pulled in here.
                    if (!item.isFolder() &&
                            !StringUtils.equalsIgnoreCase("folder", item.getType()) &&
                            StringUtils.equalsIgnoreCase(item.getType(), specificMediaType)) {

                        mediaTypeFolder.addChild(node.shallowCopy());
                    }
                }
            }

            // The filter then drops items of other types at every level.
            this.content = modified.filter(new MediaTypeFilter(specificMediaType));
        } else {
            // A shallow copy keeps the browser's tree separate from the drive's.
            this.content = content.shallowCopy();
        }
    }

    /**
     * Keeps every folder, so typed items nested deeper stay reachable, and keeps items whose type
     * matches case-insensitively.
     */
    private static class MediaTypeFilter implements DriveContent.Filter {
        private String type;

        public MediaTypeFilter(@NonNull String type) {
            this.type = type;
        }

        @Override
        public boolean apply(@NonNull Tree.Node<DriveItem> node) {
            DriveItem item = node.getData();
            return item.isFolder() ||
                    StringUtils.equalsIgnoreCase("folder", item.getType()) ||
                    StringUtils.equalsIgnoreCase(type, item.getType());
        }
    }

    protected void onDriveRefreshed() {
        Tree.Node<DriveItem> rootFolder;
        if (null != specificMediaType) {
            // In filtered mode the browser's root is "/<type>", which onDriveContentLoaded always
            // creates.
            rootFolder = content.findFolder("/" + specificMediaType);
        } else {
            rootFolder = content.getRoot();
        }

        // The adapter is created on the first refresh or after a view-mode switch; otherwise the
        // existing one gets the new tree.
        if (null == adapter) {
            adapter = (VIEW_MODE_LIST == viewMode)
                    ? new ListViewBrowserAdapter(getActivity(), content, rootFolder, drive.getName())
                    : new GridViewBrowserAdapter(getActivity(), content, rootFolder);
            itemsGrid.setAdapter(adapter);
        } else {
            adapter.setContent(content, rootFolder);
        }

        if (null != userNames && adapter instanceof ListViewBrowserAdapter) {
            ((ListViewBrowserAdapter) adapter).setUserNames(userNames);
        }

        // The first refresh flips the switcher from child 0 to child 1; later calls leave it
        // there.
        if (0 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showNext();
        }

        // Re-runs onPrepareOptionsMenu, which now sees a non-null adapter and shows the menu
        // actions.
        getActivity().supportInvalidateOptionsMenu();
    }

    protected void onUpButtonClicked() {
        // Only reached from the up entry, so the current folder is expected to have a parent.
        Tree.Node<DriveItem> parent = adapter.getCurrentFolder().getParent();
        adapter.setCurrentFolder(parent);
        itemsGrid.smoothScrollToPosition(0);

        if (!adapter.isAtRoot()) {
            getActivity().setTitle(parent.getData().getDisplayName());
        } else {
            getActivity().setTitle(drive.getName());
        }
    }

    protected void onDriveItemClicked(int position, Tree.Node<DriveItem> item) {
        DriveItem driveItem = item.getData();
        String type = driveItem.getType();
        // Opening a folder only changes the adapter's current folder; no drive request is made.
        if (StringUtils.equalsIgnoreCase("folder", type) || driveItem.isFolder()) {
            adapter.setCurrentFolder(item);
            getActivity().setTitle(driveItem.getDisplayName());
            getActivity().supportInvalidateOptionsMenu();
            itemsGrid.smoothScrollToPosition(0);
        } else if (StringUtils.equalsIgnoreCase("image", type) ||
                StringUtils.equalsIgnoreCase("video", type) ||
                StringUtils.equalsIgnoreCase("audio", type) ||
                StringUtils.equalsIgnoreCase("doc", type)) {
            // Item types are compared case-insensitively; any other type is only logged.
            openAttachment(driveItem.getUri(), type, driveItem.getFormat());
        } else {
            TokKnoxLog.w(TAG, "Don't know how to handle drive item of type %s.", type);
        }
    }

    protected void openAttachment(Uri uri, String mediaType, String format) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            viewIntent.setDataAndType(uri, "image/*");
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            viewIntent.setDataAndType(uri, "video/*");
        } else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
            viewIntent.setDataAndType(uri, "audio/*");
        } else {
            TokKnoxLog.i(TAG, "Trying to open drive item %s, mediaType: %s, format: %s", uri, mediaType, format);
            // Documents use their format as the MIME subtype; for example, "pdf" gives
            // "application/pdf".
            viewIntent.setDataAndType(uri, "application/" + format);
        }

        // The query avoids starting an intent that nothing can handle and shows a toast instead.
        if (getActivity().getPackageManager().queryIntentActivities(viewIntent, 0).size() > 0) {
            getActivity().startActivity(viewIntent);
        } else {
            Toast.makeText(getActivity(),
                    R.string.error_msg_view_attachment_app_not_found,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides which items can be toggled by taps and long presses in contextual mode.
     */
    protected abstract boolean isDriveItemSelectableInContextualActionMode(int position, @NonNull Tree.Node<DriveItem> item);
    /**
     * Receives the full path built by createNewFolder.
     */
    protected abstract void onCreateNewFolder(@NonNull String path);
    /**
     * Receives the current folder's path and the URIs returned by the picker.
     */
    protected abstract void onImportItems(@NonNull String path, @NonNull List<Uri> items);
    /**
     * Called after the contextual mode has already finished.
     */
    protected abstract void onDeleteItems(@NonNull List<Tree.Node<DriveItem>> items);
    /**
     * Called only when the target path differs from the current folder.
     */
    protected abstract void onMoveItems(@NonNull List<Tree.Node<DriveItem>> selections, @NonNull String path);

    /**
     * Used for both saving and restoring state, so a subclass that overrides it must read what it
     * writes.
     */
    protected Gson getGson() {
        return GsonFactory.obtain();
    }

    //////////////////////////////////////////////
    //
    // Contextual action mode.
    //
    //////////////////////////////////////////////

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The add button is hidden while items are selected and shown again in
        // onDestroyActionMode.
        mode.getMenuInflater().inflate(R.menu.menu_fragment_drive_browser_contextual, menu);
        if (null != addButton) {
            addButton.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action bar that nothing changed and the menu need not be
        // redrawn.
        boolean changed = true;

        MenuItem item = menu.findItem(R.id.action_move);
        boolean visible = item.isVisible();
        // Move is offered only when no folder is among the selections.
        boolean nowVisible = 0 == adapter.getSelectedFoldersCount();
        if (visible != nowVisible) {
            item.setVisible(nowVisible);
        } else {
            changed = false;
        }

        return changed;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            // The dialog gets "doc" as its media type and the number of selected items.
            DeleteMediaDialog dialog = DeleteMediaDialog.newInstance("doc", adapter.getSelectedCount());
            dialog.show(getChildFragmentManager(), "DeleteMediaDialog");
            handled = true;
        } else if (itemId == R.id.action_move) {
            // The dialog gets the drive name resource id from the fragment arguments, the whole
            // tree, and the same root path the browser uses.
            ChooseFolderDialog dialog = ChooseFolderDialog.newInstance(
                    getArguments().getInt(ARGS_KEY_DRIVE_NAME_RES_ID),
                    content,
                    null != specificMediaType ? ("/" + specificMediaType) : "/");
            dialog.show(getChildFragmentManager(), "ChooseFolderDialog");
            handled = true;
        } else {
            handled = false;
        }


        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs on every exit from the mode, whether by the count reaching zero, a move, a delete
        // or the back button, and it clears selections and restores the add button.
        adapter.enableSelections(false);
        actionMode = null;
        if (null != addButton) {
            addButton.setVisibility(drive.isReadOnly() ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
