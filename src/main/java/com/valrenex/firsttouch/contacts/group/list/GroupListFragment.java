/*
 * Shows the user's groups in a RecyclerView and is the view half of a presenter pairing. The
 * injected presenter pushes sorted items, refresh state and errors back through the GroupListView
 * methods, and lifecycle calls are forwarded when the presenter implements
 * ActivityLifeCycleListener. Item clicks and refresh state go out to a Listener, set explicitly or
 * taken from the host context on attach. The add button goes through the presenter, which calls
 * displayGroupComposer to start an activity named in a string resource, and a RESULT_OK return
 * triggers a refresh.
 */
package com.valrenex.firsttouch.contacts.group.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.groups.viewmodel.GroupListItem;
import com.valrenex.tokknox.groups.widget.GroupListAdapter;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.PauseOnScrollListener;

import java.util.Collections;
import java.util.List;

public class GroupListFragment extends RoboFragment implements GroupListView {

    /**
     * Matched in onActivityResult to recognise the composer returning.
     */
    private static final int REQ_CODE_ADD_GROUP = 500;

    /**
     * Fragment Listener.
     */
    public interface Listener {

        /**
         * Called when a group is selected.
         * @param fragment      {@link GroupListFragment}
         * @param groupId       {@link String} id of the Group selected
         * @param groupName     {@link String} name of the Group selected
         */
        void onGroupSelected(@NonNull GroupListFragment fragment, @NonNull String groupId, @Nullable String groupName);

        /**
         * Called when the group list starts refreshing
         * @param fragment      {@link GroupListFragment}
         */
        void onRefreshStarted(@NonNull GroupListFragment fragment);

        /**
         * Called when the group list finishes refreshing
         * @param fragment      {@link GroupListFragment}
         */
        void onRefreshCompleted(@NonNull GroupListFragment fragment);
    }

    /**
     * May be null, so every callback through it is guarded; without it selections and refresh
     * state are dropped.
     */
    private Listener listener;

    @Inject
    private GroupListPresenter presenter;

    // GroupListAdapter backs the UI
    private GroupListAdapter adapter;

    /**
     * Created once in onCreate so the same instance can be added to each RecyclerView built in
     * onViewCreated.
     */
    private PauseOnScrollListener pauseOnScrollListener;

    public GroupListFragment() {
        // required by android
    }

    /**
     * Sets the (activity) listener
     * @param l {@link Listener}
     */
    public void setListener(@Nullable Listener l) {
        // An explicit listener wins, because onAttach adopts the context only when none is set
        // yet.
        this.listener = l;
    }

    public void refresh() {
        // Skipped while the injected presenter is still null.
        if (null != presenter) presenter.refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // set the listener if it's implemented
        if (context instanceof Listener && null == listener) {
            // The host is used only if it implements Listener; otherwise no callbacks are sent.
            listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init the adapter
        adapter = new GroupListAdapter(Collections.<GroupListItem> emptyList());
        // Translates a row click into the group id and display name carried by that item.
        adapter.setListener(new GroupListAdapter.Listener() {
            @Override
            public void onListItemClicked(@NonNull GroupListAdapter adapter, @NonNull GroupListItem item) {
                if (null != listener) listener.onGroupSelected(GroupListFragment.this,
                        item.getGroupId(), item.getName());
            }
        });

        // init the scroll listener (pauses image loading)
        pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), true, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the presenter, and through it the repository, save its request state in the same
        // bundle.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init the RecyclerView
        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        // Lays the groups out as a vertical list.
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addOnScrollListener(pauseOnScrollListener);
        // The adapter starts empty and is filled later by setListItems.
        list.setAdapter(adapter);

        // add the functionality to the group composer fab
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter routes the click back to displayGroupComposer on this view.
                presenter.onAddGroupButtonClicked(GroupListFragment.this);
            }
        });

        // Forwarded here rather than in onCreate, so the presenter's creation and setView happen
        // together once the list exists.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }
        // setView pushes any cached items at once, which is why the adapter must already be
        // attached above.
        presenter.setView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter's onStart subscribes to the repository and may start a load, and it runs
        // after setView, so the refresh indicator can reach this view.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }
    }

    @Override
    public void onStop() {
        // The presenter stops before super, the mirror of onStart where it starts after super.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the composer refreshes; a cancel leaves the list as it is.
        if (REQ_CODE_ADD_GROUP == requestCode) {
            // refresh the list when returning if a group was created
            if (Activity.RESULT_OK == resultCode) {
                refresh();
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setListItems(@NonNull List<? extends GroupListItem> items) {
        // Replaces the adapter's whole data set with the presenter's sorted list.
        adapter.setData(items);
    }

    @Override
    public void showRefreshIndicator(boolean show) {
        // With no listener, refresh state has nowhere to be shown and is ignored.
        if (null == listener) return;
        if (show) {
            listener.onRefreshStarted(GroupListFragment.this);
        } else {
            listener.onRefreshCompleted(GroupListFragment.this);
        }
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable error) {
        // Error display is delegated to the shared helper, with the throwable passed alongside the
        // message.
        ProgressUtils.showError(getActivity(), error, message);
    }

    @Override
    public void displayGroupComposer() {
        // The composer activity is resolved by reflection from a configured class name.
        String clazzName = getString(R.string.appconfig_contacts_new_group_activity_class);
        try {
            startActivityForResult(new Intent(getActivity(), Class.forName(clazzName)), REQ_CODE_ADD_GROUP);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // A missing class is rethrown unchecked, so a bad resource value crashes at the click
            // instead of failing silently.
            throw new UnsupportedOperationException(e);
        }
    }

}
