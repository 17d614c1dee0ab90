/*
 * Edits an organization's logo and wallpaper list on the device, then sends the changes through
 * AdminApi and reports the combined outcome to a Listener. On start it asks OrgApi for the
 * organization and copies the wallpaper URLs into two lists: a server copy and an editable copy
 * that the inner RecyclerView adapter shares. Once loaded, the ViewSwitcher moves on to the list.
 * Picked images come back through onActivityResult, and the Done menu item compares the edits with
 * the server copy to decide which update requests to send. Request ids, both lists, the pending
 * logo and the result counters are saved across recreation, so replies that arrive later can still
 * be matched. Replies are only received between onStart and onStop, while the fragment is
 * registered as an Observer on both event sources.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.model.event.OrgLogoUpdatedEvent;
import com.valrenex.tokknox.admin.model.event.UpdateOrgLogoErrorEvent;
import com.valrenex.tokknox.admin.model.event.UpdateWallpaperConfigErrorEvent;
import com.valrenex.tokknox.admin.model.event.UpdateWallpaperErrorEvent;
import com.valrenex.tokknox.admin.model.event.WallpaperConfigUpdatedEvent;
import com.valrenex.tokknox.admin.model.event.WallpaperUpdatedEvent;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.roboguice.fragment.event.OnStartEvent;
import com.valrenex.tokknox.users.model.OrgApi;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.event.LoadOrganizationErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationLoadedEvent;
import com.valrenex.tokknox.utils.ErrorUtils;
import com.valrenex.tokknox.utils.MediaUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

import roboguice.event.Observes;

/**
 * Implements Observer so that update() receives event objects from both APIs. Create it through
 * newInstance, because onCreate throws when the org ID argument is blank.
 */
public class ManageTeamFragment extends RoboFragment implements Observer {
    private static final String ARGS_KEY_ORG_ID = "ArgsKey.orgId";

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate. Keys for null
     * fields are not written, so those fields restore as null.
     */
    private static final String STATE_KEY_REQUEST_IDS = "StateKey.reqIds";
    private static final String STATE_KEY_WALLPAPER_URIS = "StateKey.wallpaperUris";
    private static final String STATE_KEY_SERVER_WALLPAPER_URIS = "StateKey.serverWallpaperUris";
    private static final String STATE_KEY_NEW_TEAM_LOGO_URI = "StateKey.logoUri";
    private static final String STATE_KEY_SUCCESS_COUNT = "StateKey.successCount";
    private static final String STATE_KEY_FAILURE_COUNT = "StateKey.failCount";

    /**
     * Request codes that tell the two image picks apart in onActivityResult.
     */
    private static final int REQ_CHOOSE_TEAM_LOGO = 1;
    private static final int REQ_CHOOSE_WALLPAPER = 2;

    /**
     * Called once every update request started by Done has replied. onUpdateSucceeded means every
     * reply succeeded; onUpdatePartiallySucceeded means the replies were mixed. When every reply
     * failed, the fragment shows an error itself and calls neither method.
     */
    public interface Listener {
        void onUpdateSucceeded(@NonNull ManageTeamFragment source);

        void onUpdatePartiallySucceeded(@NonNull ManageTeamFragment source);
    }

    /**
     * Stores the org ID in the arguments bundle, where onCreate reads it back, so the value
     * survives fragment recreation.
     */
    @NonNull
    public static ManageTeamFragment newInstance(@NonNull String orgId) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ORG_ID, orgId);

        ManageTeamFragment frag = new ManageTeamFragment();
        frag.setArguments(args);
        return frag;
    }

    @Inject
    private AdminApi adminApi;

    @Inject
    private OrgApi orgApi;

    private String orgId;

    private Listener listener;
    private WallpapersAdapter adapter;
    /**
     * Wallpaper URLs as last loaded from the server, kept apart from wallpaperUris so onDone can
     * tell whether the list was edited. Null until the organization loads or state is restored.
     */
    private ArrayList<String> serverWallpaperUris;
    /**
     * Editable wallpaper list. The adapter holds this same list instance, so once the adapter
     * exists the list is cleared and refilled rather than replaced.
     */
    private ArrayList<String> wallpaperUris;
    /**
     * Pending logo change: null keeps the server logo, the empty string marks the logo for
     * removal, and any other value is the URI of a newly picked image.
     */
    private String newLogoUri;
    /**
     * Replies counted since the current batch of requests started; processResult resets both
     * counters to zero once requestIds empties.
     */
    private int successCount;
    private int failureCount;
    /**
     * Ids returned by AdminApi for requests still awaiting a reply. Each event handler acts only
     * on an id it can remove from this list.
     */
    private ArrayList<Parcelable> requestIds;

    private ViewSwitcher viewSwitcher;
    private ImageView teamLogo;
    private Spinner freqSpinner;
    private RecyclerView wallpapersList;

    /**
     * Returns this so the call can be chained after newInstance; passing null stops notifications.
     */
    @NonNull
    public ManageTeamFragment setListener(@Nullable Listener l) {
        listener = l;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            orgId = args.getString(ARGS_KEY_ORG_ID);
        }
        // A blank or missing ID is rejected up front because the org load and both update requests
        // send it.
        if (StringUtils.isBlank(orgId)) {
            throw new UnsupportedOperationException("Missing org ID in fragment arguments");
        }

        // Restores edits and in-flight request ids; on first creation these stay null or zero.
        if (savedInstanceState != null) {
            requestIds = savedInstanceState.getParcelableArrayList(STATE_KEY_REQUEST_IDS);
            serverWallpaperUris = savedInstanceState.getStringArrayList(STATE_KEY_SERVER_WALLPAPER_URIS);
            wallpaperUris = savedInstanceState.getStringArrayList(STATE_KEY_WALLPAPER_URIS);
            newLogoUri = savedInstanceState.getString(STATE_KEY_NEW_TEAM_LOGO_URI);
            successCount = savedInstanceState.getInt(STATE_KEY_SUCCESS_COUNT);
            failureCount = savedInstanceState.getInt(STATE_KEY_FAILURE_COUNT);
        }

        // ManageTeamFragment can be recreated by the activity manager.
        // Create the adapter here, because onViewCreated() will be called afterwards.
        if (wallpaperUris != null) {
            adapter = createAdapter();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (requestIds != null) {
            outState.putParcelableArrayList(STATE_KEY_REQUEST_IDS, requestIds);
        }
        if (serverWallpaperUris != null) {
            outState.putStringArrayList(STATE_KEY_SERVER_WALLPAPER_URIS, serverWallpaperUris);
        }
        if (wallpaperUris != null) {
            outState.putStringArrayList(STATE_KEY_WALLPAPER_URIS, wallpaperUris);
        }
        if (newLogoUri != null) {
            outState.putString(STATE_KEY_NEW_TEAM_LOGO_URI, newLogoUri);
        }
        // The counters are always written, so a batch that is only partly answered when the
        // fragment is recreated still resolves to the right outcome.
        outState.putInt(STATE_KEY_SUCCESS_COUNT, successCount);
        outState.putInt(STATE_KEY_FAILURE_COUNT, failureCount);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called and the Done item does not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        teamLogo = (ImageView) view.findViewById(R.id.teamLogo);

        freqSpinner = (Spinner) view.findViewById(R.id.freqSpinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.rotate_wallpaper_frequency, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freqSpinner.setAdapter(spinnerAdapter);

        wallpapersList = (RecyclerView) view.findViewById(android.R.id.list);
        wallpapersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        wallpapersList.addItemDecoration(
                new SpaceItemDecoration(
                        0, 0, 0, getResources().getDimensionPixelSize(R.dimen.activity_element_spacing)));

        // ManageTeamFragment can be recreated by the activity manager.
        // Set the adapter here, because onCreate() has been called above.
        if (adapter != null) {
            wallpapersList.setAdapter(adapter);
            // Restored data is already available, so the switcher moves past its first child at
            // once instead of waiting for the organization to load.
            viewSwitcher.showNext();
        }

        view.findViewById(R.id.deleteAvatarButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Steps through the three logo states. A picked image reverts to null (the
                        // server logo), null becomes the empty string (removal), and an already
                        // removed logo is left as is. For example, picking an image and then
                        // tapping twice goes from the URI to null to the empty string.
                        if (!"".equals(newLogoUri)) {
                            if (newLogoUri == null) {
                                newLogoUri = "";
                                loadOrgIcon();
                            } else {
                                newLogoUri = null;
                                loadOrgIcon();
                            }
                        }
                    }
                }
        );

        view.findViewById(R.id.editAvatarButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a picker limited to local images; the result arrives in
                        // onActivityResult under REQ_CHOOSE_TEAM_LOGO.
                        Intent i = new MediaUtils.MediaPickerIntentBuilder()
                                .setMediaType("image")
                                .setLocalOnly(true)
                                .build();
                        startActivityForResult(i, REQ_CHOOSE_TEAM_LOGO);
                    }
                }
        );

        // Draws the logo according to any restored newLogoUri.
        loadOrgIcon();
        toggleSpinnerAvailability();
    }

    /**
     * Shows the default logo drawable for a pending removal, the current session's org icon when
     * nothing is pending, and otherwise the picked image through the shared image loader with the
     * org icon options. Throws when there is no session.
     */
    private void loadOrgIcon() {
        if ("".equals(newLogoUri)) {
            teamLogo.setImageResource(R.drawable.default_org_logo);
        } else if (newLogoUri == null) {
            Session session = Session.getCurrent();
            if (session == null) {
                throw new UnsupportedOperationException("Session is missing");
            }
            ThumbnailUtils.loadOrgIcon(getContext(), session.getOrgId(), teamLogo);
        } else {
            ThumbnailUtils.getImageLoader(getContext()).displayImage(
                    newLogoUri, teamLogo, ThumbnailUtils.getOrgIconOptions().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from here until onStop, so replies that arrive while the
        // fragment is stopped are missed, although their ids stay in requestIds.
        adminApi.getEventsSource().addObserver(this);
        orgApi.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        orgApi.getEventsSource().deleteObserver(this);
        adminApi.getEventsSource().deleteObserver(this);
        super.onStop();
    }

    /**
     * Handles the RoboGuice OnStartEvent. The reply comes back through update() as an
     * OrganizationLoadedEvent or a LoadOrganizationErrorEvent.
     */
    private void onStart(@Observes OnStartEvent event) {
        // Load the organization only if its wallpapers have not been loaded or restored yet
        if (serverWallpaperUris == null) {
            orgApi.getOrganization(orgId, /* forced */ false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CHOOSE_TEAM_LOGO:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    // A result with no URI leaves the logo unchanged.
                    if (uri != null) {
                        newLogoUri = uri.toString();
                        loadOrgIcon();
                    }
                }
                break;
            case REQ_CHOOSE_WALLPAPER:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Appends to the list shared with the adapter, then redraws the list.
                        wallpaperUris.add(uri.toString());

                        adapter.notifyDataSetChanged();
                        toggleSpinnerAvailability();
                        // When this pick takes the list from empty to one item, the frequency
                        // spinner jumps to its second entry without animation.
                        if (1 == wallpaperUris.size()) {
                            freqSpinner.setSelection(1, /* animated */ false);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (R.id.action_done == item.getItemId()) {
            onDone();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Handles events only from the two API sources, dispatching them by type. Null data and
        // other types are ignored.
        if (observable == adminApi.getEventsSource() || observable == orgApi.getEventsSource()) {
            if (data != null) {
                if (data instanceof OrganizationLoadedEvent) {
                    handleOrganizationLoadedEvent((OrganizationLoadedEvent) data);
                } else if (data instanceof LoadOrganizationErrorEvent) {
                    handleLoadOrganizationErrorEvent((LoadOrganizationErrorEvent) data);
                } else if (data instanceof OrgLogoUpdatedEvent) {
                    handleOrgLogoUpdatedEvent((OrgLogoUpdatedEvent) data);
                } else if (data instanceof UpdateOrgLogoErrorEvent) {
                    handleUpdateOrgLogoErrorEvent((UpdateOrgLogoErrorEvent) data);
                } else if (data instanceof WallpaperConfigUpdatedEvent) {
                    handleWallpaperConfigUpdatedEvent((WallpaperConfigUpdatedEvent) data);
                } else if (data instanceof UpdateWallpaperConfigErrorEvent) {
                    handleUpdateWallpaperConfigErrorEvent((UpdateWallpaperConfigErrorEvent) data);
                } else if (data instanceof WallpaperUpdatedEvent) {
                    handleWallpaperUpdatedEvent((WallpaperUpdatedEvent) data);
                } else if (data instanceof UpdateWallpaperErrorEvent) {
                    handleUpdateWallpaperErrorEvent((UpdateWallpaperErrorEvent) data);
                }
            }
        }
    }

    /**
     * Display options for wallpaper thumbnails. They show a default drawable on failure, decode
     * with subsampling, fade in over 1000 ms, cache on disk and honour EXIF orientation.
     * resetViewBeforeLoading clears a recycled row's old image first.
     */
    private WallpapersAdapter createAdapter() {
        DisplayImageOptions options = (new DisplayImageOptions.Builder())
                .showImageOnFail(R.drawable.default_wallpaper)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(1000))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The adapter keeps wallpaperUris by reference, so edits made through this listener show
        // up after notifyDataSetChanged.
        WallpapersAdapter adp = new WallpapersAdapter(wallpaperUris,
                ThumbnailUtils.getImageLoader(getContext()), options);
        adp.setListener(new WallpapersAdapter.Listener() {
            @Override
            public void onAddWallpaper(@NonNull WallpapersAdapter adapter) {
                Intent i = new MediaUtils.MediaPickerIntentBuilder()
                        .setMediaType("image")
                        .setLocalOnly(true)
                        .build();
                startActivityForResult(i, REQ_CHOOSE_WALLPAPER);
            }

            @Override
            public void onDeleteWallpaper(@NonNull WallpapersAdapter adapter, int position) {
                // position comes from getAdapterPosition and can be NO_POSITION (-1) during a
                // layout change, in which case nothing is removed.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Removes by index from the shared list; adapter positions equal list indexes
                // because item rows exist only for list entries.
                wallpaperUris.remove(position);

                adapter.notifyDataSetChanged();
                toggleSpinnerAvailability();
            }
        });

        return adp;
    }

    private void handleOrganizationLoadedEvent(OrganizationLoadedEvent event) {
        Session session = Session.getCurrent();
        if (session == null) {
            throw new UnsupportedOperationException("Session is missing");
        }
        // Only a reply for the current session's organization is used; replies for any other
        // organization are ignored.
        if (StringUtils.equals(session.getOrgId(), event.getRequestId().getOrgId())) {
            // Both lists are refilled from the server, discarding unsaved edits. wallpaperUris is
            // cleared in place rather than replaced because the adapter may already hold it.
            if (serverWallpaperUris == null) {
                serverWallpaperUris = new ArrayList<>();
            } else {
                serverWallpaperUris.clear();
            }
            Organization.Extras extras = event.getOrganization().getExtras();
            // An organization with no extras or no wallpapers yields two empty lists, which the
            // adapter shows as the single add row.
            if (extras != null && extras.wallpapers != null) {
                serverWallpaperUris.addAll(extras.wallpapers.getImageUrls());
            }

            if (wallpaperUris == null) {
                wallpaperUris = new ArrayList<>();
            } else {
                wallpaperUris.clear();
            }
            wallpaperUris.addAll(serverWallpaperUris);

            // On first load the adapter is created here. After a restore it already exists and is
            // only refreshed.
            if (adapter == null) {
                adapter = createAdapter();
                wallpapersList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            toggleSpinnerAvailability();

            // Guarded so that a reload does not step the switcher past the list.
            if (viewSwitcher.getDisplayedChild() == 0) {
                viewSwitcher.showNext();
            }
        }
    }

    private void handleLoadOrganizationErrorEvent(LoadOrganizationErrorEvent event) {
        Session session = Session.getCurrent();
        if (session == null) {
            throw new UnsupportedOperationException("Session is missing");
        }
        if (StringUtils.equals(session.getOrgId(), event.getRequestId().getOrgId())) {
            ProgressUtils.showError(getActivity(), R.string.error_msg_load_belonging_orgs);
        }
    }

    private void toggleSpinnerAvailability() {
    }

    /**
     * Sends up to two requests and records their ids: a logo update when newLogoUri is set, and a
     * wallpaper update when the edited list differs from the server list. For example, removing
     * the logo and leaving the wallpapers alone sends one request. With nothing changed, no
     * request is sent and no progress dialog appears.
     */
    private void onDone() {
        // True if any update request is made
        boolean executing = false;

        if (newLogoUri != null) {
            if (requestIds == null) {
                requestIds = new ArrayList<>();
            }

            // The empty-string removal marker is sent as Uri.EMPTY; any other value is parsed back
            // into a Uri and passed with the content resolver.
            requestIds.add(adminApi.updateOrgLogo(
                    orgId, getContext().getContentResolver(),
                    "".equals(newLogoUri) ? Uri.EMPTY : Uri.parse(newLogoUri)));

            executing = true;
        }

        // ArrayList equality compares elements in order. For example, removing a from [a, b] and
        // picking a again gives [b, a], which counts as a change.
        if (serverWallpaperUris != null && wallpaperUris != null
                && !serverWallpaperUris.equals(wallpaperUris)) {
            if (requestIds == null) {
                requestIds = new ArrayList<>();
            }

            // Only the first wallpaper URI is sent, or Uri.EMPTY when the list is empty.
            requestIds.add(adminApi.updateWallpaper(
                    orgId, wallpaperUris.isEmpty() ? Uri.EMPTY : Uri.parse(wallpaperUris.get(0))));

            executing = true;
        }

        if (executing) {
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_org);
        }
    }

    private void handleOrgLogoUpdatedEvent(OrgLogoUpdatedEvent event) {
        // remove returns false for ids this fragment did not issue or has already counted, so such
        // replies are ignored.
        if (requestIds.remove(event.getRequestId())) {
            processResult(true, /* error */ null);
        }
    }

    private void handleUpdateOrgLogoErrorEvent(UpdateOrgLogoErrorEvent event) {
        if (requestIds.remove(event.getRequestId())) {
            processResult(false, event.getError());
        }
    }

    private void handleWallpaperConfigUpdatedEvent(WallpaperConfigUpdatedEvent event) {
        if (requestIds.remove(event.getRequestId())) {
            processResult(true, /* error */ null);
        }
    }

    private void handleUpdateWallpaperConfigErrorEvent(UpdateWallpaperConfigErrorEvent event) {
        if (requestIds.remove(event.getRequestId())) {
            processResult(false, event.getError());
        }
    }

    private void handleWallpaperUpdatedEvent(WallpaperUpdatedEvent event) {
        if (requestIds.remove(event.getRequestId())) {
            processResult(true, /* error */ null);
        }
    }

    private void handleUpdateWallpaperErrorEvent(UpdateWallpaperErrorEvent event) {
        if (requestIds.remove(event.getRequestId())) {
            processResult(false, event.getError());
        }
    }

    /**
     * Counts one reply; once no ids remain, it closes the progress dialog and reports the batch.
     * For example, a logo success and a wallpaper failure give 1 and 1, so
     * onUpdatePartiallySucceeded is called. Two failures show an error message chosen from the
     * last failure's exception: the network message when ErrorUtils classes it as a network error.
     */
    private void processResult(boolean success, Exception error) {
        if (success) {
            successCount++;
        } else {
            failureCount++;
        }

        if (requestIds.isEmpty()) {
            ProgressUtils.dismissProgressDialog(this);

            if (successCount > 0 && failureCount == 0) {
                if (listener != null) {
                    listener.onUpdateSucceeded(this);
                }
            } else if (successCount == 0 && failureCount > 0) {
                ProgressUtils.showError(getActivity(), ErrorUtils.isNetworkError(error)
                        ? R.string.error_msg_no_network : R.string.error_msg_update_failure);
            } else {
                if (listener != null) {
                    listener.onUpdatePartiallySucceeded(this);
                }
            }

            // Reset
            successCount = 0;
            failureCount = 0;
        }
    }

    /**
     * Row for one wallpaper: the same image in a 16:9 and a 4:3 preview, plus a delete button.
     */
    private static class WallpaperViewHolder extends RecyclerView.ViewHolder {
        public interface Listener {
            void onDeleteButtonClicked(int position);
        }

        private final ImageLoader imageLoader;
        private final DisplayImageOptions displayOptions;

        private final ImageView wallpaper16_9;
        private final ImageView wallpaper4_3;
        private final View deleteButton;

        private Listener listener;

        public WallpaperViewHolder(@NonNull View layout,
                                   @NonNull ImageLoader imageLoader,
                                   @NonNull DisplayImageOptions options,
                                   Listener l) {
            super(layout);

            this.imageLoader = imageLoader;
            displayOptions = options;

            wallpaper16_9 = (ImageView) layout.findViewById(R.id.wallpaper_16_9);
            wallpaper4_3 = (ImageView) layout.findViewById(R.id.wallpaper_4_3);
            deleteButton = layout.findViewById(R.id.deleteBtn);

            listener = l;

            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The position is read at click time, so it reflects inserts and
                                // removals made since binding. It can be NO_POSITION, which the
                                // fragment's listener ignores.
                                listener.onDeleteButtonClicked(getAdapterPosition());
                            }
                        }
                    }
            );
        }

        public void bind(@NonNull String uri) {
            // A blank URI shows the default wallpaper drawable in both previews instead of loading
            // anything.
            if (StringUtils.isBlank(uri)) {
                wallpaper16_9.setImageResource(R.drawable.default_wallpaper);
                wallpaper4_3.setImageResource(R.drawable.default_wallpaper);
            } else {
                imageLoader.displayImage(uri, wallpaper16_9, displayOptions);
                imageLoader.displayImage(uri, wallpaper4_3, displayOptions);
            }
        }
    }

    /**
     * Add-wallpaper row. The inflated layout must be a TextView, and clicks go to the adapter's
     * onClick, which opens the picker through the fragment.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(@NonNull TextView v, View.OnClickListener onAddButtonClickedListener) {
            super(v);
            v.setOnClickListener(onAddButtonClickedListener);
        }
    }

    /**
     * Adapts the fragment's wallpaper list and forwards row deletes and add clicks to its
     * Listener, which edits the list.
     */
    private static class WallpapersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements WallpaperViewHolder.Listener, View.OnClickListener {

        public interface Listener {
            void onAddWallpaper(@NonNull WallpapersAdapter adapter);

            void onDeleteWallpaper(@NonNull WallpapersAdapter adapter, int position);
        }

        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_FOOTER = 1;

        private final ImageLoader imageLoader;
        private final DisplayImageOptions displayOptions;

        private List<String> uris;
        private Listener listener;

        public WallpapersAdapter(@NonNull List<String> uris,
                                 @NonNull ImageLoader imageLoader,
                                 @NonNull DisplayImageOptions options) {
            this.uris = uris;

            this.imageLoader = imageLoader;
            displayOptions = options;
        }

        public void setListener(Listener l) {
            listener = l;
        }

        @Override
        public int getItemCount() {
            // At least 1 element for Add button even when there is no wallpaper to display
            return uris.isEmpty() ? 1 : uris.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, matching getItemCount: either
            // every row is an item, or the single row is the footer.
            return uris.isEmpty() ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (VIEW_TYPE_ITEM == viewType) {
                View layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_manage_team_wallpaper_item, parent, /* attachToRoot */false);
                holder = new WallpaperViewHolder(layout, imageLoader, displayOptions, this);
            } else if (VIEW_TYPE_FOOTER == viewType) {
                View layout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_manage_team_add_wallpaper, parent, /* attachToRoot */false);
                holder = new FooterViewHolder((TextView) layout, this);
            } else {
                throw new UnsupportedOperationException("Unknown viewType " + viewType);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (VIEW_TYPE_ITEM == viewType) {
                WallpaperViewHolder vh = (WallpaperViewHolder) holder;
                // The position indexes the list directly, since item rows exist only when the list
                // is not empty.
                vh.bind(uris.get(position));
            } else if (VIEW_TYPE_FOOTER == viewType) {
                // Nothing to bind
            } else {
                throw new UnsupportedOperationException("Unknown viewType " + viewType);
            }
        }

        @Override
        public void onDeleteButtonClicked(int position) {
            if (listener != null) {
                // Passes the adapter so the listener can refresh it after editing the list.
                listener.onDeleteWallpaper(this, position);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAddWallpaper(this);
            }
        }
    }
}
