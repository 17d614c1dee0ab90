package com.valrenex.firsttouch.contacts.group.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.widget.UserListAdapter;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The form that edits a group: its name, its picture and its members; the description is shown.
 * The injected UpdateGroupPresenter loads the group and sends the changes.
 */
public class UpdateGroupFragment extends RoboFragment implements UpdateGroupView {

    private static final String ARGS_KEY_GROUP_ID = "FragArgKeys.GroupId";
    private static final String STATE_KEY_AVATAR = "StateKey.avatar";

    private static final int REQ_CODE_PICK_AVATAR = 1;
    private static final int REQ_CODE_PICK_MEMBERS = 2;

    @Inject
    private UpdateGroupPresenter presenter;

    private ImageView avatar;
    private TextInputLayout groupNameLayout;
    private EditText groupName;
    private TextView description;
    private UserListAdapter adapter;

    /** The picture picked by the user; null while the group keeps its picture. */
    private Uri newAvatar;
    private List<? extends UserListItem> members = Collections.emptyList();

    public static UpdateGroupFragment newInstance(@NonNull String groupId) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_GROUP_ID, groupId);
        UpdateGroupFragment frag = new UpdateGroupFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            newAvatar = savedInstanceState.getParcelable(STATE_KEY_AVATAR);
        }
        adapter = new UserListAdapter(members);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        groupNameLayout = (TextInputLayout) view.findViewById(R.id.groupNameLayout);
        groupName = (EditText) view.findViewById(R.id.groupName);
        description = (TextView) view.findViewById(R.id.description);

        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        REQ_CODE_PICK_AVATAR);
            }
        });
        if (newAvatar != null) {
            ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatar.toString(), avatar);
        }

        // The group ID must be set before the presenter starts.
        presenter.setView(this);
        presenter.setGroupId(getArguments().getString(ARGS_KEY_GROUP_ID));
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (newAvatar != null) {
            outState.putParcelable(STATE_KEY_AVATAR, newAvatar);
        }
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }
    }

    @Override
    public void onStop() {
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_update_group, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (R.id.action_done == item.getItemId()) {
            presenter.onUpdateButtonClicked(this);
        } else if (R.id.action_edit_members == item.getItemId()) {
            pickMembers();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /** Opens the contact list to select the members, starting from the current ones. */
    private void pickMembers() {
        String clazzName = getString(R.string.appconfig_contacts_list_activity_class);
        Intent intent;
        try {
            intent = new Intent(getActivity(), Class.forName(clazzName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        ArrayList<String> ids = new ArrayList<>(members.size());
        for (UserListItem m : members) {
            ids.add(m.getUserId());
        }
        intent.putExtra("FragArgKeys.ContactListShowGroups", false)
                .putExtra("FragArgKeys.ContactListEnableSelection", true)
                .putExtra("FragArgKeys.ContactListExcludeMyself", true)
                .putExtra("FragArgKeys.ContactListSelectedContacts", ids);
        startActivityForResult(intent, REQ_CODE_PICK_MEMBERS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_PICK_AVATAR == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
                newAvatar = data.getData();
                ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatar.toString(), avatar);
            }
        } else if (REQ_CODE_PICK_MEMBERS == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                UsersList picked = GsonFactory.obtain().fromJson(
                        data.getStringExtra("FragArgKeys.ContactListSelectedContacts"), UsersList.class);
                Set<String> ids = new HashSet<>();
                for (User u : picked) {
                    ids.add(u.getUserId());
                }
                // The list leaves out the current user, who stays a member.
                ids.add(Session.getCurrent().getUserId());
                presenter.onMembersUpdated(ids);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ====================================================================================================
    // UpdateGroupView

    @Override
    public void setGroup(@NonNull Group group) {
        // The name typed so far is kept when the group is shown again.
        if (groupName.getText().length() == 0) {
            groupName.setText(group.getDisplayName());
        }
        description.setText(group.getDescription());
        description.setVisibility(group.getDescription() != null ? View.VISIBLE : View.GONE);
        if (newAvatar == null) {
            ThumbnailUtils.loadGroupAvatar(getActivity(), group.getId(), avatar);
        }
    }

    @Override
    public void setUsers(@NonNull List<? extends UserListItem> users) {
        members = users;
        adapter.setData(users);
    }

    @Nullable
    @Override
    public String getGroupName() {
        return groupName.getText().toString().trim();
    }

    @Nullable
    @Override
    public Uri getAvatar() {
        return newAvatar;
    }

    @Override
    public void showGroupNameError(boolean showError, @Nullable String message) {
        groupNameLayout.setError(showError ? message : null);
    }

    @Override
    public void showProgress(boolean show, @Nullable String message) {
        if (show) {
            ProgressUtils.showProgressDialog(this, message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showSuccess(@NonNull String message, @Nullable Group group) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable throwable) {
        ProgressUtils.showError(getActivity(), throwable, message);
    }
}
