/*
 * Shows one user's details by hosting a single content fragment, and passes that fragment's
 * outcomes back to the calling activity as results carrying the same user id it was started with.
 * Fragment callbacks set a cleared-status flag, which survives recreation through the saved state
 * and is turned into a result on back. A positive dialog click tells the content fragment to
 * remove the user. Once the fragment's layout is done, scrolling fades the transparent toolbar
 * toward the primary color and moves the avatar at half speed.
 */
package com.valrenex.gps.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.contacts.ui.ActivityResult;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.widget.ObservableScrollViewEx;

public class UserInfoActivity extends TokKnoxActivity
        implements BaseUserInfoFragment.OnNewcomerStatusClearedListener,
        BaseUserInfoFragment.OnUserRemovedListener,
        UserInfoFragment.OnLayoutCompletedListener,
        AlertDialogFragment.OnClickListener {

    private Toolbar appBar;

    /**
     * Set by the fragment callback and read only on back, so a user who cleared the status and
     * then left by back still gets the matching result.
     */
    private boolean newcomerStatusCleared;
    private static final String STATE_KEY_NEWCOMER_STATUS_CLEARED = "StateKey.newcomerStatusCleared";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);

        setUpAppBar(R.id.appBar);

        appBar = (Toolbar) findViewById(R.id.appBar);
        // Starts transparent; it only changes once onLayoutCompleted installs the scroll callback,
        // so short content keeps a transparent bar.
        appBar.setBackgroundColor(Color.TRANSPARENT);

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // created only on first launch to avoid replacing it with a fresh one.
        if (null == savedInstanceState) {
            FragmentManager fragMgr = getSupportFragmentManager();

            // The tag given here is how onClick later finds this fragment.
            fragMgr
                    .beginTransaction()
                    .replace(
                            R.id.fragmentContainer,
                            UserInfoFragment.newInstance(
                                    getIntent().getStringExtra("FragArgKeys.UserId"),
                                    getIntent().getBooleanExtra("FragArgKeys.hideMsgOption", false)),
                            "FRAGMENT_TAG_CONTENT")
                    .commit();
        } else {
            // Restores the flag so a back press after a configuration change still reports
            // NEWCOMER_STATUS_CLEARED.
            newcomerStatusCleared = savedInstanceState.getBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED, newcomerStatusCleared);
    }



    @Override
    public void onNewcomerStatusCleared(
            @NonNull BaseUserInfoFragment fragment,
            @NonNull User user) {
        newcomerStatusCleared = true;
    }

    @Override
    public void onUserRemoved(
            @NonNull BaseUserInfoFragment fragment,
            @NonNull User user) {
        // USER_DELETED returns the same user id the activity was started with.
        Intent resultIntent = new Intent()
                .putExtra(
                        "FragArgKeys.UserId",
                        getIntent().getStringExtra("FragArgKeys.UserId"));
        // The result must be set before finish so the caller receives it.
        setResult(ActivityResult.USER_DELETED, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // NEWCOMER_STATUS_CLEARED is set only if the newcomer status was cleared. Otherwise back
        // uses the default result.
        if (newcomerStatusCleared) {
            Intent resultIntent = new Intent()
                    .putExtra(
                            "FragArgKeys.UserId",
                            getIntent().getStringExtra("FragArgKeys.UserId"));
            setResult(ActivityResult.NEWCOMER_STATUS_CLEARED, resultIntent);
        }
        // Called after setResult so the result is in place when the default back handling finishes
        // the activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(@NonNull AlertDialogFragment fragment, int dialogButton) {
        // Any positive-button click routed here triggers removal; other buttons do nothing.
        if (DialogInterface.BUTTON_POSITIVE == dialogButton) {
            // Relies on the fragment tagged in onCreate still being attached.
            UserInfoFragment frag = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_CONTENT");
            frag.removeUserFromOrganization();
        }
    }



    @Override // OnLayoutCompletedListener
    public void onLayoutCompleted(@NonNull UserInfoFragment fragment, @NonNull View layout) {
        final ObservableScrollViewEx scrollView = fragment.getScrollView();
        int scrollViewHeight = scrollView.getHeight();
        int scrollContentHeight = fragment.getScrollViewContent().getHeight();
        // Scroll effects are installed only when the content overflows; otherwise no callback is
        // set and nothing fades or moves.
        if (scrollContentHeight > scrollViewHeight) {
            final ImageView avatar = fragment.getAvatarView();
            final int appBarHeight = appBar.getHeight();
            final int avatarHeight = fragment.getAvatarView().getHeight();
            // Fade distance is the smaller of the avatar's overhang past the bar and the real
            // scroll range, e.g. avatar 600, bar 150, content 2000, view 1200 gives min(450, 800)
            // = 450.
            final int maxTravel = Math.min(avatarHeight - appBarHeight, scrollContentHeight - scrollViewHeight);
            final int primaryColor = getResources().getColor(R.color.color_primary);
            scrollView.setScrollViewCallbacks(new ObservableScrollViewEx.ObservableScrollViewExCallbacks() {
                @Override
                public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                    // With maxTravel 450, scrollY 225 gives alpha 0.5, and any scrollY of 450 or
                    // more is capped at 1, fully opaque.
                    float alpha = Math.min(1, (float) scrollY / maxTravel);
                    appBar.setBackgroundColor(getColorWithAlpha(alpha, primaryColor));
                    // parallax: the avatar moves at half the scroll speed
                    avatar.setTranslationY(scrollY >> 1);
                }

                @Override public void onDownMotionEvent(){}
                @Override public void onUpOrCancelMotionEvent(ObservableScrollViewEx.ScrollState scrollState){}

                private int getColorWithAlpha(float alpha, int baseColor) {
                    // Clamping keeps the alpha byte in 0..255 even for negative scrollY; alpha 0.5
                    // gives 127.
                    int alphaForBase = Math.min(255, Math.max(0, (int) (255 * alpha)));
                    // Replaces only the top alpha byte and keeps the primary color's RGB, so 127
                    // yields a half-transparent primary color.
                    return alphaForBase << 24 | (0x00ffffff & baseColor);
                }
            });
        }
    }
}
