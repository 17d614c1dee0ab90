/*
 * Fragment that implements the user-list view with a RecyclerView inside a ViewSwitcher. The
 * adapter and scroll listener are created in onCreate, before any view exists, and both are
 * attached once the view is made. setUsers swaps the adapter's data. showProgress flips the
 * switcher between its two children. The fragment's arguments must hold a message under
 * ARGS_KEY_MESSAGE, or view creation fails.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.widget.UserListAdapter;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.PauseOnScrollListener;

import java.util.Collections;
import java.util.List;

public class UserListFragment extends RoboFragment implements UserListView {
    protected static final String ARGS_KEY_MESSAGE = "MsgReadByInfoFrag.args.message";
    private UserListAdapter adapter;
    private ViewSwitcher viewSwitcher;
    private PauseOnScrollListener pauseOnScrollListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty list, so the RecyclerView has data to bind before a presenter
        // supplies users.
        adapter = new UserListAdapter(Collections.<UserListItem>emptyList());
        pauseOnScrollListener = new PauseOnScrollListener(
                ThumbnailUtils.getImageLoader(getActivity()), true, false);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_message_info_user_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Message message = null;
        final Bundle args = getArguments();
        if (args != null) {
            message = args.getParcelable(ARGS_KEY_MESSAGE);
        }
        // The check covers both missing arguments and arguments without the message.
        if (message == null) {
            throw new UnsupportedOperationException("Missing message in fragment arguments");
        }

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        final RecyclerView userList = (RecyclerView) view.findViewById(android.R.id.list);
        userList.setLayoutManager(new LinearLayoutManager(getActivity()));
        userList.addOnScrollListener(pauseOnScrollListener);
        userList.setAdapter(adapter);
    }

    @Override
    public void setUsers(@NonNull final List<? extends UserListItem> userInfos) {
        adapter.setData(userInfos);
    }

    /**
     * Child 0 is shown for progress and child 1 otherwise. Each branch switches only when the
     * other child is displayed, so repeated calls with the same value change nothing. viewSwitcher
     * is assigned in onViewCreated, so this must not be called before that.
     */
    @Override
    public void showProgress(final boolean show) {
        if (show && 1 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showPrevious();
        } else if (!show && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void showError(@NonNull final String msg, @Nullable final Throwable error) {
        ProgressUtils.showError(getActivity(), error, msg);
    }
}
