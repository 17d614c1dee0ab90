/*
 * Lets the current user edit their profile. It loads the user through a UsersSource, fills the
 * form, checks that first and last name are not blank, and submits an update request through a
 * SpiceManager bound to the user API service. Avatar changes go through a source dialog (camera
 * capture or gallery pick), then through a local resize task whose result Uri becomes the avatar
 * sent with the update. Both requests are tracked by fixed cache keys that are kept in instance
 * state. After recreation, onStart reattaches listeners, or reads a finished request's result from
 * cache. The hosting activity must implement OnAccountUpdatedListener.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.media.robospice.request.ResizePhotoRequest;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.AvatarSourceDialog;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.UpdateMyInfoRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AccountFragment extends Fragment implements AvatarSourceDialog.SourceSelectionListener {
    private static final String TAG = "AccountFragment";

    /**
     * Joins the three address fields into the single stored address string, and splits it back
     * into at most three parts. For example, "1 Main St=//==//=Town" splits into "1 Main St", ""
     * and "Town".
     */
    protected static final String ADDRESS_LINES_SEPARATOR = "=//=";

    /**
     * Request code for taking photo using camera, will be used in {@link Fragment
     * #onActivityResult(int, int, Intent)}.
     */
    protected static final int ACTIVITY_REQ_TAKE_PHOTO = 0;

    /**
     * Request code for choosing photo from gallery, will be used in {@link Fragment
     * #onActivityResult(int, int, Intent)}.
     */
    protected static final int ACTIVITY_REQ_CHOOSE_PHOTO = 1;

    /**
     * Request code for selecting avatar source, used as the target request code of the avatar
     * source dialog.
     */
    protected static final int ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE = 2;

    /**
     * Uri of the resized avatar image, passed with the update request; null means no new avatar
     * has been picked. It survives recreation through instance state.
     */
    protected Uri newAvatarUri;
    protected EditText firstNameEditText;
    protected EditText lastNameEditText;
    protected EditText nicknameEditText;
    protected EditText addressLine1EditText;
    protected EditText addressLine2EditText;
    protected EditText addressLine3EditText;
    protected EditText mobilePhoneEditText;
    protected EditText officePhoneEditText;
    protected EditText homePhoneEditText;
    private EditText titleEditText;

    /**
     * The host activity, cast in onAttach and told when an update succeeds.
     */
    protected OnAccountUpdatedListener onAcctUpdateListener;
    protected ImageView avatar;
    private static final String STATE_KEY_USER_LOADED = "AcctFrag.userLoaded";
    private static final String STATE_KEY_NEW_AVATAR_URI = "AcctFrag.newAvatarUri";
    private static final String STATE_KEY_PROCESSING_PHOTO_URI = "StateKey.processingPhotoUri";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    private static final String STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY = "StateKey.resizePhotoReqCacheKey";
    private static final String STATE_KEY_DELETE_PROCESSED_PHOTO = "StateKey.delProcessedPhoto";

    /**
     * Runs the update request; localTaskMgr below runs the photo resize. Both start in onStart and
     * stop in onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private SpiceManager localTaskMgr = new SpiceManager(LocalTaskService.class);
    /**
     * Set once the user has been shown. It controls whether onStart loads again and whether the
     * done action is visible.
     */
    private boolean userLoaded;
    /**
     * Non-null from submit until the update result is handled, so a recreated fragment knows to
     * reattach to that request.
     */
    private String spiceReqCacheKey;
    /**
     * Non-null while a resize is running or its result has not been handled. Avatar clicks are
     * ignored during that time.
     */
    private String resizePhotoReqCacheKey;
    private ViewSwitcher viewSwitcher;
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private PendingRequestListener<ApiResponse> spiceReqListener;
    private ResizePhotoRequestListener resizePhotoListener;
    /**
     * Uri of the camera output file. Once the resize finishes, deleteProcessedPhoto removes it and
     * clears this field.
     */
    private Uri processingPhotoUri;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnAccountUpdatedListener.
        this.onAcctUpdateListener = (OnAccountUpdatedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Keys that were never saved read back as null or false, which matches the fresh state.
        if (savedInstanceState != null) {
            this.newAvatarUri = savedInstanceState.getParcelable(STATE_KEY_NEW_AVATAR_URI);
            this.processingPhotoUri = savedInstanceState.getParcelable(STATE_KEY_PROCESSING_PHOTO_URI);
            this.userLoaded = savedInstanceState.getBoolean(STATE_KEY_USER_LOADED);
            this.spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);

            this.resizePhotoReqCacheKey = savedInstanceState.getString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY);
            // The resize listener is rebuilt only when a resize was pending, and it keeps the
            // saved delete flag, so a camera file is still removed after recreation.
            if (this.resizePhotoReqCacheKey != null) {
                this.resizePhotoListener = new ResizePhotoRequestListener(savedInstanceState
                        .getBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO));
            }
        }

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUserLoaded(UsersSource source, User user) {
                AccountFragment.this.onUserLoaded(user);
            }

            @Override
            public void onUserNotFound(UsersSource source, String userId) {
                // This is just a safeguard, shouldn't happen at all.
                TokKnoxLog.e(TAG, "How come the current user with ID %s is not found?", userId);
            }
        };

        // Handles the update result. It clears the key and dismisses progress on each outcome; a
        // null result goes down the failure path.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    spiceReqCacheKey = null;

                    ProgressUtils.dismissProgressDialog(AccountFragment.this);
                    // On success the cached user is dropped so the next load fetches fresh data;
                    // otherwise the server's error is shown.
                    if (result.isSucceeded()) {
                        // Remove cached User as it should be updated
                        usersSource.removeUserCache(Session.getCurrent().getUserId());

                        onAcctUpdateListener.onAccountUpdated();
                    } else {
                        ProgressUtils.showErrorToast(getActivity(), result, R.string.error_msg_update_failure);
                    }
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                spiceReqCacheKey = null;

                ProgressUtils.dismissProgressDialog(AccountFragment.this);
                if (e != null) {
                    e.printStackTrace();
                }
                ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_update_failure);
            }

            // Reached when addListenerIfPending finds no running request, for example because the
            // request finished while the fragment was stopped. The stored result is then read from
            // cache under the same key.
            @Override
            public void onRequestNotFound() {
                // Try to get the result from cache instead.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, 0L, this);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_account, container, false);

        this.avatar = (ImageView) layout.findViewById(R.id.avatar);
        this.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click during a resize would start a second capture or pick, so it is ignored.
                if (resizePhotoReqCacheKey != null) {
                    TokKnoxLog.w(TAG, "Resizing photo in progress. Ignored avatar click.");
                } else {
                    AvatarSourceDialog dialog = AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.DEFAULT);
                    // Sets this fragment and the avatar-source request code as the dialog's
                    // target.
                    dialog.setTargetFragment(AccountFragment.this, ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE);
                    dialog.show(getChildFragmentManager(), "AvatarSourceDialog");
                }
            }
        });

        this.viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        this.firstNameEditText = (EditText) layout.findViewById(R.id.firstName);
        this.lastNameEditText = (EditText) layout.findViewById(R.id.lastName);
        this.nicknameEditText = (EditText) layout.findViewById(R.id.nickname);
        this.addressLine1EditText = (EditText) layout.findViewById(R.id.addressLine1);
        this.addressLine2EditText = (EditText) layout.findViewById(R.id.addressLine2);
        this.addressLine3EditText = (EditText) layout.findViewById(R.id.addressLine3);
        this.mobilePhoneEditText = (EditText) layout.findViewById(R.id.mobile);
        this.officePhoneEditText = (EditText) layout.findViewById(R.id.office);
        this.homePhoneEditText = (EditText) layout.findViewById(R.id.home);
        this.titleEditText = (EditText) layout.findViewById(R.id.roleTitle);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore any state
        if (newAvatarUri == null) {
            // With no new avatar the stored one is shown; otherwise the resized image is shown
            // again after recreation.
            ThumbnailUtils.loadUserAvatar(getActivity(), Session.getCurrent().getUserId(), this.avatar);
        } else {
            ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), this.avatar);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is added before the source starts and load is called, so the loaded
        // callback reaches this fragment.
        this.usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) this.usersSource).start();

        this.spiceMgr.start(getActivity());
        this.localTaskMgr.start(getActivity());

        // A pending update is reattached first. The user-loaded and resize paths still run, so the
        // content view and any pending resize are restored while a save is in flight.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
        // The first load fills the form through onUserLoaded. When the user is already loaded,
        // only the pending resize is reattached and the content is shown.
        if (!this.userLoaded) {
            usersSource.load(Session.getCurrent().getUserId());
        } else {
            if (resizePhotoReqCacheKey != null) {
                localTaskMgr.addListenerIfPending(Uri.class, resizePhotoReqCacheKey, resizePhotoListener);
            }

            // User is already loaded, show the content view
            if (this.viewSwitcher.getDisplayedChild() == 0) {
                this.viewSwitcher.showNext();
            }
        }
    }

    @Override
    public void onStop() {
        // Stops both managers and detaches from the source. The cache keys stay set, so onStart
        // can pick up results that arrived in between.
        localTaskMgr.shouldStop();
        spiceMgr.shouldStop();
        ((SpiceUsersSource) this.usersSource).stop();
        this.usersSource.removeListener(usersSourceListener);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_KEY_USER_LOADED, this.userLoaded);
        // Only non-null values are written; onCreate treats missing keys as null.
        if (newAvatarUri != null) {
            outState.putParcelable(STATE_KEY_NEW_AVATAR_URI, newAvatarUri);
        }
        if (processingPhotoUri != null) {
            outState.putParcelable(STATE_KEY_PROCESSING_PHOTO_URI, processingPhotoUri);
        }
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
        if (resizePhotoReqCacheKey != null) {
            outState.putString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY, resizePhotoReqCacheKey);
        }
        if (resizePhotoListener != null) {
            // The delete flag is saved so the rebuilt listener knows whether the photo was a
            // camera temp file.
            outState.putBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO, resizePhotoListener.isDeleteOnDone());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem doneAction = menu.findItem(R.id.action_done);
        // Hidden until the user is loaded; onUserLoaded invalidates the menu so it reappears.
        doneAction.setVisible(this.userLoaded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (R.id.action_done == item.getItemId()) {
            onDoneButtonClicked();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_REQ_TAKE_PHOTO:
            // The camera has written to processingPhotoUri. It is resized to the large avatar
            // width, and the original is deleted afterwards because the file was created here.
            if (Activity.RESULT_OK == resultCode) {
                // Resize the captured photo and delete the original one when done
                this.resizePhotoReqCacheKey = "ResizePhoto";
                this.resizePhotoListener = new ResizePhotoRequestListener(true);

                localTaskMgr.execute(
                        new ResizePhotoRequest(getActivity(), this.processingPhotoUri, getResources()
                                .getDimensionPixelSize(R.dimen.avatar_large_width)), this.resizePhotoReqCacheKey, -1L,
                        this.resizePhotoListener);
            } else {
                // On cancel only the reference is dropped; the file is not deleted here.
                this.processingPhotoUri = null;
            }
            break;
        case ACTIVITY_REQ_CHOOSE_PHOTO:
            if (Activity.RESULT_OK == resultCode) {
                // A picked image belongs to another app, so it is resized without deleting the
                // source.
                this.resizePhotoReqCacheKey = "ResizePhoto";
                this.resizePhotoListener = new ResizePhotoRequestListener(false);

                localTaskMgr.execute(
                        new ResizePhotoRequest(getActivity(), data.getData(), getResources().getDimensionPixelSize(
                                R.dimen.avatar_large_width)), this.resizePhotoReqCacheKey, -1L,
                        this.resizePhotoListener);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onSourceSelected(DialogFragment fragment, AvatarSourceDialog.AvatarSource source) {
        switch (source) {
        case CAMERA: {
            // The temp file is named by the current time in milliseconds. If the temp directory is
            // unavailable, the file stays null and an error toast is shown.
            File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(getActivity());
            File tempFile = tempDir != null ? new File(tempDir, String.valueOf(System.currentTimeMillis())) : null;

            if (tempFile != null) {
                // Clear all resize photo requests / results from cache
                Future<?> future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
                // Wait for cache to be cleared, otherwise any new request will retrieve results again
                try {
                    // The wait is at most one second. A timeout or failure is only printed, and
                    // capture still starts.
                    future.get(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // EXTRA_OUTPUT makes the camera write the photo to this file, which
                // onActivityResult then resizes.
                processingPhotoUri = Uri.fromFile(tempFile);
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                        processingPhotoUri), ACTIVITY_REQ_TAKE_PHOTO);
            } else {
                Toast.makeText(getActivity(), R.string.error_msg_access_temp_dir, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case GALLERY: {
            // Clear all resize photo requests / results from cache
            Future<?> future = this.localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
            // Wait for cache to be cleared, otherwise any new request will retrieve results again
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Opens any image picker; the chosen content Uri comes back in data.
            startActivityForResult(new Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT),
                    ACTIVITY_REQ_CHOOSE_PHOTO);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Needs getView() to be non-null, so it is only valid while the view exists.
     */
    protected void onUserLoaded(User user) {
        ((TextView) getView().findViewById(R.id.email)).setText(user.getEmail());
        this.firstNameEditText.setText(user.getFirstName());
        this.lastNameEditText.setText(user.getLastName());
        this.nicknameEditText.setText(user.getDisplayName());
        this.mobilePhoneEditText.setText(user.getMobilePhoneNumber());
        this.officePhoneEditText.setText(user.getWorkPhoneNumber());
        this.homePhoneEditText.setText(user.getHomePhoneNumber());
        this.titleEditText.setText(user.getStringExtras("title"));

        String fullAddr = user.getAddress();
        if (fullAddr != null) {
            // A limit of 3 keeps any further separators inside the third line. For example,
            // "a=//=b=//=c=//=d" gives "a", "b" and "c=//=d".
            String[] addrLines = fullAddr.split(ADDRESS_LINES_SEPARATOR, 3);

            this.addressLine1EditText.setText(addrLines[0]);
            if (addrLines.length > 1) {
                this.addressLine2EditText.setText(addrLines[1]);
            }
            if (addrLines.length > 2) {
                this.addressLine3EditText.setText(addrLines[2]);
            }
        }

        // Moves from the loading child to the form. userLoaded then makes later onStart calls skip
        // the load.
        this.viewSwitcher.showNext();
        this.userLoaded = true;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Validates input data and returns the view with error - when there is one.
     * 
     * @return the view with invalid input when validation fails, and null indicates all data were
     *         valid.
     */
    protected View validateInput() {
        View result = null;

        String firstName = this.firstNameEditText.getText().toString();
        // Whitespace-only text counts as blank. First name is checked first, so when both names
        // are blank, the first-name field is returned.
        if (StringUtils.isBlank(firstName)) {
            result = this.firstNameEditText;
        } else {
            String lastName = this.lastNameEditText.getText().toString();
            if (StringUtils.isBlank(lastName)) {
                result = this.lastNameEditText;
            }
        }

        return result;
    }

    protected void onDoneButtonClicked() {
        View invalidField = validateInput();
        if (invalidField != null) {
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            // Scrolls to the bottom edge of the invalid field so the user can see it.
            scrollView.smoothScrollTo(0, invalidField.getBottom());
        } else {
            ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_account);

            // Any earlier result under this fixed key is removed first, so an old response is not
            // delivered for the new submit. The wait is at most one second, and errors are only
            // printed.
            spiceReqCacheKey = "UpdateMyInfo";
            Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sends the form data and newAvatarUri, which stays null when no avatar was picked.
            spiceMgr.execute(new UpdateMyInfoRequest(getActivity(), createNewInfo(), newAvatarUri), spiceReqCacheKey,
                    -1L, spiceReqListener);
        }
    }

    /**
     * Creates a new {@link User} object representing the updated info. The {@link User#getUserId()}
     * is automatically set from the current {@link Session}.
     * <p>
     * The default implementation populates {@link User}'s first name, last name, display name
     * (nickname), address, phone numbers and role title fields.
     * 
     * @return a new {@link User} object representing the updated info.
     */
    protected User createNewInfo() {
        User result = new User();

        result.setUserId(Session.getCurrent().getUserId());
        result.setFirstName(this.firstNameEditText.getText().toString());
        result.setLastName(this.lastNameEditText.getText().toString());
        // Blank optional fields are sent as empty strings rather than as whitespace. First and
        // last name are sent as typed, after validation.
        if (StringUtils.isNotBlank(this.nicknameEditText.getText())) {
            result.setDisplayName(this.nicknameEditText.getText().toString());
        } else {
            result.setDisplayName("");
        }
        if (StringUtils.isNotBlank(this.mobilePhoneEditText.getText())) {
            result.setMobilePhoneNumber(this.mobilePhoneEditText.getText().toString());
        } else {
            result.setMobilePhoneNumber("");
        }
        if (StringUtils.isNotBlank(this.officePhoneEditText.getText())) {
            result.setWorkPhoneNumber(this.officePhoneEditText.getText().toString());
        } else {
            result.setWorkPhoneNumber("");
        }
        if (StringUtils.isNotBlank(this.homePhoneEditText.getText())) {
            result.setHomePhoneNumber(this.homePhoneEditText.getText().toString());
        } else {
            result.setHomePhoneNumber("");
        }
        if (StringUtils.isNotBlank(this.titleEditText.getText())) {
            result.setExtras("title", this.titleEditText.getText().toString());
        } else {
            result.setExtras("title", "");
        }

        // All three parts are always joined, even when empty, so the split in onUserLoaded gets
        // the same positions back. For example, "A", "" and "" become "A=//==//=".
        String fullAddr = String.format("%s%s%s%s%s", //
                this.addressLine1EditText.getText().toString(), //
                ADDRESS_LINES_SEPARATOR, //
                this.addressLine2EditText.getText().toString(), //
                ADDRESS_LINES_SEPARATOR, //
                this.addressLine3EditText.getText().toString());
        result.setAddress(fullAddr);

        return result;
    }

    /**
     * A {@link PendingRequestListener} that handles photo returned from local resize task. It is
     * able to remove the original photo when the flag is specified.
     */
    private class ResizePhotoRequestListener implements PendingRequestListener<Uri> {
        /**
         * True only for the camera path, where the input file was created by this fragment.
         */
        private boolean deleteOnDone;

        public ResizePhotoRequestListener(boolean deleteOnDone) {
            this.deleteOnDone = deleteOnDone;
        }

        public boolean isDeleteOnDone() {
            return deleteOnDone;
        }

        @Override
        public void onRequestNotFound() {
            // Used when the resize finished while the fragment was stopped: the result Uri is read
            // back from cache.
            localTaskMgr.getFromCache(Uri.class, resizePhotoReqCacheKey, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Clearing the key lets avatar clicks work again. The camera temp file is removed on
            // failure too.
            resizePhotoReqCacheKey = null;
            if (deleteOnDone) {
                deleteProcessedPhoto();
            }

            if (e != null) {
                e.printStackTrace();
            }
            Toast.makeText(getActivity(), R.string.error_msg_access_temp_dir, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(Uri result) {
            // A null Uri is treated as a failure. Otherwise the key is cleared, the temp file is
            // deleted when flagged, and the new avatar is shown and kept for the update.
            if (result != null) {
                resizePhotoReqCacheKey = null;
                if (deleteOnDone) {
                    deleteProcessedPhoto();
                }

                newAvatarUri = result;
                ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), avatar);
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for request but result not found. Treat as error.",
                        resizePhotoReqCacheKey);
                onRequestFailure(null);
            }
        }

        private void deleteProcessedPhoto() {
            // Only file-scheme Uris can be deleted here. processingPhotoUri must be non-null,
            // which holds on the camera path where it is set before capture and restored from
            // state.
            if (StringUtils.equalsIgnoreCase(processingPhotoUri.getScheme(), ContentResolver.SCHEME_FILE)) {
                String path = processingPhotoUri.getPath();
                if (new File(path).delete()) {
                    TokKnoxLog.i(TAG, "Processed photo at %s deleted.", path);
                } else {
                    TokKnoxLog.w(TAG, "Failed to delete processed photo at %s", path);
                }
            } else {
                TokKnoxLog.e(TAG, "Deletion of processed photo is only supported when it is a local file!");
            }

            // Cleared in every case, so the deletion is not attempted twice.
            processingPhotoUri = null;
        }
    }
}
