/*
 * Hosts the group list fragment inside a swipe-refresh layout and returns the picked group to the
 * caller. The fragment adopts this activity as its listener on attach, and its refresh callbacks
 * switch the layout's spinner on and off. A selection comes back as a RESULT_OK intent carrying
 * the id and name extras, and the activity then finishes.
 */
package com.valrenex.firsttouch.contacts.group.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;

public class GroupListActivity extends TokKnoxInjectedActivity implements GroupListFragment.Listener {

    /**
     * Extra keys a caller reads from the result intent built in onGroupSelected.
     */
    public static final String INTENT_KEY_SELECTED_GROUP_ID = "ExtrasKey.selectedGroupId";
    public static final String INTENT_KEY_SELECTED_GROUP_NAME = "ExtrasKey.selectedGroupName";

    private static final String FRAGMENT_TAG_CONTENT = "ContentFrag";

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_list);

        // set up the toolbar
        setUpAppBar(R.id.appBar);

        // get the offset of the swipe refresh progress indicator from the top of the screen
        int offset = getResources().getDimensionPixelSize(R.dimen.activity_group_list_refresh_indicator_offset);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The pull gesture is turned off, so the spinner moves only through onRefreshStarted and
        // onRefreshCompleted and never because the user pulled.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_accent);
        // With scale false, the spinner travels from the top edge down to the dimension-derived
        // offset.
        swipeRefreshLayout.setProgressViewOffset(false, 0, offset);

        // add the fragment
        if (null == savedInstanceState) {
            // Runs only on first creation; after recreation the fragment manager restores the
            // tagged fragment itself, and replacing it again would throw away that restored
            // instance.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.swipeRefreshLayout, new GroupListFragment(), FRAGMENT_TAG_CONTENT)
                    .commit();
        }
    }

    @Override
    public void onRefreshStarted(@NonNull GroupListFragment fragment) {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefreshCompleted(@NonNull GroupListFragment fragment) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onGroupSelected(@NonNull GroupListFragment fragment, @NonNull String groupId, @Nullable String groupName) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_SELECTED_GROUP_ID, groupId);
        intent.putExtra(INTENT_KEY_SELECTED_GROUP_NAME, groupName);
        // The name may be null, so callers must handle a missing name extra.
        setResult(RESULT_OK, intent);
        finish();
    }
}
