/*
 * Shows one group's details screen: it reads the group ID from the launching intent and fails at
 * once if it is blank, adds the content fragment once, and loads the group avatar into the header.
 * The fragment reports back through its Listener callbacks. Refresh start and end drive the
 * swipe-refresh spinner, a dismiss finishes this activity with the fragment's result, and an edit
 * request opens the group editor, whose successful result also finishes this screen. The activity
 * registers itself as that listener in onStart and removes itself in onStop, so callbacks only
 * arrive while it is started.
 */
package com.valrenex.firsttouch.contacts.groupinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.contacts.IntentBuilder;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class GroupInfoActivity extends TokKnoxInjectedActivity implements GroupInfoFragment.Listener {

    /**
     * Tag used to look the content fragment up again in onStart, onStop and on a message-button
     * tap, including after the fragment manager restores it on recreation.
     */
    private static final String FRAGMENT_TAG_CONTENT = "ContentFrag";

    /**
     * Lets onActivityResult tell the editor's result apart from any other request, which goes to
     * the superclass.
     */
    private static final int REQ_CODE_UPDATE_GROUP = 203;

    /**
     * Used only as a progress spinner: user swipes are disabled below, and only the fragment's
     * refresh callbacks turn it on and off.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_info);
        setUpAppBar(R.id.appBar);
        setTitle(null);

        // The same offset is passed as start and end, so the spinner shows at a fixed distance
        // from the top rather than sliding in.
        int offset = getResources().getDimensionPixelSize(R.dimen.activity_group_info_refresh_indicator_offset);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Disabled so a pull gesture never starts a refresh by itself; only setRefreshing calls
        // show the indicator.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_accent);
        swipeRefreshLayout.setProgressViewOffset(true, offset, offset);

        // Read the group ID from the intent
        String groupId = new IntentBuilder(this).getGroupId(getIntent());
        // A null or whitespace-only ID leaves nothing to load, so creation stops with an exception
        // instead of showing an empty screen.
        if (StringUtils.isBlank(groupId)) {
            throw new UnsupportedOperationException("Group ID absent in intent data");
        }

        // Hide the message option if required
        final boolean hideMessageOption = getIntent().getBooleanExtra("ContactIntentExtras.hideMsgOption", false);

        // Configure the floating action button
        final View messageButton = findViewById(R.id.fab);
        // When hidden, the button's anchor is cleared before it is set to GONE, detaching it from
        // the view it was pinned to in the CoordinatorLayout. Otherwise the button gets its click
        // handler.
        if (hideMessageOption) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) messageButton.getLayoutParams();
            lp.setAnchorId(View.NO_ID);
            messageButton.setLayoutParams(lp);
            messageButton.setVisibility(View.GONE);
        } else {
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onMessageButtonClicked();
                }
            });
        }

        // On recreation the fragment manager restores the existing fragment under the same tag, so
        // adding another here would put two fragments in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, GroupInfoFragment.newInstance(groupId, hideMessageOption),
                            FRAGMENT_TAG_CONTENT)
                    .commit();
        }

        final ImageView avatar = (ImageView) findViewById(R.id.avatar);
        // The avatar is only clickable once an image has loaded; a failed load removes any earlier
        // click listener.
        ThumbnailUtils.loadGroupAvatar(this, groupId, avatar, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                avatar.setOnClickListener(null);
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The cached file is looked up at click time; if it is no longer cached
                        // the result is null and the tap does nothing.
                        File avatarFile = ThumbnailUtils.getCachedGroupAvatar(GroupInfoActivity.this, groupId);
                        if (avatarFile != null) {
                            GroupInfoActivity.this.startActivity(
                                    new Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(Uri.fromFile(avatarFile), "image/*"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Attaching here and detaching in onStop keeps the fragment from calling into this activity
     * while it is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GroupInfoFragment frag = (GroupInfoFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        if (frag != null) {
            frag.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        GroupInfoFragment frag = (GroupInfoFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        if (frag != null) {
            frag.setListener(null);
        }
        super.onStop();
    }

    /**
     * Only RESULT_OK from the editor closes this screen, with result code 5; a cancelled edit
     * leaves it open.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (REQ_CODE_UPDATE_GROUP == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                setResult(5);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefreshGroupStarted(@NonNull final GroupInfoFragment fragment) {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefreshGroupCompleted(@NonNull final GroupInfoFragment fragment) {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The fragment passes RESULT_OK here when the presenter reports a result that should close the
     * view.
     */
    @Override
    public void onDismiss(@NonNull final GroupInfoFragment fragment, final int result) {
        setResult(result);
        finish();
    }

    /**
     * The fragment's ID is null if it has no arguments, in which case no editor is launched.
     */
    @Override
    public void onUpdateGroupRequested(@NonNull final GroupInfoFragment fragment) {
        String groupId = fragment.getGroupId();
        if (groupId != null) {
            startActivityForResult(
                    new IntentBuilder(this).createEditGroupIntent(groupId),
                    REQ_CODE_UPDATE_GROUP);
        }
    }

    /**
     * Routes the floating button tap to the presenter through the fragment; nothing happens if
     * either one is not available.
     */
    private void onMessageButtonClicked() {
        GroupInfoFragment frag = (GroupInfoFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        if (frag != null) {
            GroupInfoPresenter presenter = frag.getPresenter();
            if (presenter != null) {
                presenter.onMessageGroupButtonClicked(frag);
            }
        }
    }
}
