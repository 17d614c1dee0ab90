/*
 * A fragment for the registration profile picture step. It acts as the ProfileInputForm for an
 * injected presenter, and forwards lifecycle calls to it when the presenter also implements
 * ActivityLifeCycleListener. Tapping the avatar opens an AvatarSourceDialog. The chosen source
 * starts either a camera capture into a temporary cache file or a gallery picker, and the returned
 * image goes to presenter.onAvatarSelected, which calls back displayAvatar, setDeleteAvatarAllowed
 * and setSkipAllowed. The options menu shows Skip or Done from skipAllowed; Done hands the avatar
 * to the presenter, and the outcome reaches the host through Listener. The shown avatar and any
 * pending camera URI survive recreation in the saved state Bundle.
 */
package com.valrenex.firsttouch.registration.common.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.ui.AvatarSourceDialog;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.MediaUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ProfileInputFragment extends RoboFragment
        implements ProfileInputForm, AvatarSourceDialog.SourceSelectionListener {

    /**
     * Host callbacks fired from dismiss: updated after a completed avatar save, skipped after the
     * Skip action.
     */
    public interface Listener {
        void onProfileUpdated(@NonNull ProfileInputFragment fragment);
        void onProfileUpdateSkipped(@NonNull ProfileInputFragment fragment);
    }

    /**
     * Also read from the fragment arguments, so a host can decide whether Skip is offered at
     * first.
     */
    private static final String STATE_KEY_SKIP_ALLOWED = "StateKey.skipAllowed";
    private static final String STATE_KEY_NEW_AVATAR = "StateKey.newAvatar";
    private static final String STATE_KEY_NEW_PHOTO_URI = "StateKey.newPhotoUri";

    private static final String FRAGMENT_TAG_AVATAR_SOURCE = "AvatarSourceDialog";

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int REQ_TAKE_PHOTO = 70;
    private static final int REQ_CHOOSE_PHOTO = 71;

    @Inject
    private ProfileInputFormPresenter presenter;

    private Listener listener;

    private ImageView avatar;
    private View deleteButton;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    /**
     * Avatar currently shown, set only by displayAvatar; null means the default picture and is
     * what getAvatarUri returns.
     */
    private Uri newAvatar;
    /**
     * Target of a camera capture in progress; while it is non-null the avatar tap does not open
     * the source dialog.
     */
    private Uri newPhotoUri;

    /**
     * Defaults to true, also when the fragment has no arguments.
     */
    private boolean skipAllowed = true;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            skipAllowed = args.getBoolean(STATE_KEY_SKIP_ALLOWED, true);
        }

        if (savedInstanceState != null) {
            newAvatar = savedInstanceState.getParcelable(STATE_KEY_NEW_AVATAR);
            newPhotoUri = savedInstanceState.getParcelable(STATE_KEY_NEW_PHOTO_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_KEY_SKIP_ALLOWED, skipAllowed);

        if (newAvatar != null) {
            outState.putParcelable(STATE_KEY_NEW_AVATAR, newAvatar);
        }

        if (newPhotoUri != null) {
            outState.putParcelable(STATE_KEY_NEW_PHOTO_URI, newPhotoUri);
        }

        // The presenter writes its pending resize id into the same outState.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second source dialog while a camera capture is still outstanding.
                if (newPhotoUri == null) {
                    AvatarSourceDialog avatarDialog = AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.DEFAULT);
                    // A dialog restored after recreation has no listener, which is why onStart
                    // attaches it again.
                    avatarDialog.setListener(ProfileInputFragment.this);
                    avatarDialog.show(getChildFragmentManager(), FRAGMENT_TAG_AVATAR_SOURCE);
                }
            }
        });

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onDeleteAvatar(ProfileInputFragment.this);
            }
        });

        // Binds the form before the presenter restores state, so a resize result arriving later
        // has a form to update; this also sets the activity title.
        presenter.setForm(this);

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }

        // Replays the avatar state through the presenter so the delete button and menu match it;
        // for example a restored newAvatar makes delete visible and shows Done instead of Skip.
        if (newAvatar != null) {
            presenter.onAvatarSelected(this, newAvatar);
        } else {
            presenter.onDeleteAvatar(this);
        }

        //log one time event
        if (savedInstanceState == null) {
            // Only a role equal to "staff", ignoring case, records the screen view; StringUtils
            // treats a null role as not equal.
            RegistrationSession regSession = RegistrationSession.getCurrent();
            if (StringUtils.equalsIgnoreCase("staff", regSession.getRole())) {
                AnalyticsHelper.recordScreenView(getActivity(),"Coach Profile Picture", "Self Reg");
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables this fragment's menu, which onPrepareOptionsMenu then switches between Skip and
        // Done.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reattaches this fragment as listener of a dialog restored by the child FragmentManager.
        AvatarSourceDialog avatarDialog = (AvatarSourceDialog) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_AVATAR_SOURCE);
        if (avatarDialog != null) {
            avatarDialog.setListener(this);
        }

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }
    }

    @Override
    public void onStop() {
        // Stops the presenter and detaches the dialog listener before super.onStop, so a stopped
        // fragment receives no source selections.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }

        AvatarSourceDialog avatarDialog = (AvatarSourceDialog) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_AVATAR_SOURCE);
        if (avatarDialog != null) {
            avatarDialog.setListener(null);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_profile_input, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Exactly one of Skip and Done is visible at any time.
        if (skipAllowed) {
            menu.findItem(R.id.action_skip).setVisible(true);
            menu.findItem(R.id.action_done).setVisible(false);
        } else {
            menu.findItem(R.id.action_skip).setVisible(false);
            menu.findItem(R.id.action_done).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Done and Skip are handled here; other items fall through to the superclass result.
        boolean handled = true;

        if (R.id.action_done == item.getItemId()) {
            presenter.onInputCompleted(this);
        } else if (R.id.action_skip == item.getItemId()) {
            presenter.onInputSkipped(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    // newPhotoUri names the file the camera wrote into; it is cleared for any
                    // result, so a cancelled capture also unblocks the avatar tap.
                    presenter.onAvatarSelected(this, newPhotoUri);
                }
                // discard result
                newPhotoUri = null;
                break;
            case REQ_CHOOSE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    // A gallery pick returns the chosen image URI in the result intent's data.
                    presenter.onAvatarSelected(this, data.getData());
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
            case CAMERA:
                // A null temporary directory aborts the capture with an error instead of starting
                // the camera.
                File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(getActivity());
                if (tempDir != null) {
                    File f = new File(tempDir, "NewUserAvatar");
                    // A file left from an earlier capture must be removed first; if deletion fails
                    // the camera is not started.
                    if (f.exists() && !f.delete()) {
                        ProgressUtils.showError(getActivity(), null, R.string.error_msg_access_temp_dir);
                        break;
                    }
                    // Every capture uses this same URI, so its disk cache entry is dropped below,
                    // or a stale cached copy would hide the new photo.
                    newPhotoUri = Uri.fromFile(f);

                    if (imageLoader == null) {
                        initImageLoader();
                    }
                    //remove any cached avatar
                    imageLoader.getDiskCache().remove(newPhotoUri.toString());

                    // EXTRA_OUTPUT makes the camera write the image into that file;
                    // onActivityResult then reads newPhotoUri rather than the result intent.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri), REQ_TAKE_PHOTO);
                } else {
                    ProgressUtils.showError(getActivity(), null, R.string.error_msg_access_temp_dir);
                }
                break;
            case GALLERY:
                // Offers local images only, wrapped in a titled chooser.
                Intent i =
                        new MediaUtils.MediaPickerIntentBuilder()
                                .setMediaType("image")
                                .setLocalOnly(true)
                                .setWrapByChooser(true, getString(R.string.image_picker_title))
                                .build();
                startActivityForResult(i, REQ_CHOOSE_PHOTO);
                break;
        }
    }

    @Override
    public void setGreeting(@NonNull String message) {
        // The greeting is shown as the activity title.
        getActivity().setTitle(message);
    }

    @Override
    @Nullable
    public Uri getAvatarUri() {
        return newAvatar;
    }

    @Override
    public void displayAvatar(@Nullable Uri uri) {
        // Stored first, so getAvatarUri and the saved state always reflect what is displayed,
        // including null.
        newAvatar = uri;

        if (uri != null) {
            if (imageLoader == null) {
                initImageLoader();
            }
            imageLoader.displayImage(uri.toString(), avatar, displayOptions);
        } else {
            // A null URI shows the bundled default avatar instead.
            avatar.setImageResource(R.drawable.default_user_avatar_large);
        }
    }

    @Override
    public void setDeleteAvatarAllowed(boolean value) {
        deleteButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSkipAllowed(boolean value) {
        skipAllowed = value;
        // Rebuilds the menu so onPrepareOptionsMenu swaps the Skip and Done items.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showProgress(boolean on, @Nullable String message) {
        if (on) {
            // A null message is replaced by an empty string.
            ProgressUtils.showProgressDialog(this, message == null ? "" : message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    @Override
    public void dismiss(boolean isSkipped) {
        // Without a listener, dismiss does nothing.
        if (listener != null) {
            if (isSkipped) {
                listener.onProfileUpdateSkipped(this);
            } else {
                listener.onProfileUpdated(this);
            }
        }
    }

    /**
     * Creates the loader and avatar display options lazily, on first display or first camera
     * capture.
     */
    private void initImageLoader() {
        imageLoader = ThumbnailUtils.getImageLoader(getContext());
        displayOptions = ThumbnailUtils.getAvatarOptions().build();
    }
}
