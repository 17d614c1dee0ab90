/*
 * Shows the team members entered so far and lets the user ask to add a staff, player or family
 * member. The three add buttons and the done menu item only notify the Listener. The host then
 * calls addMember with the entered details, which appends to members and refreshes the
 * MembersAdapter that renders each row. The list can be seeded with the current session user, and
 * it survives re-creation by being saved as three parallel string arrays and rebuilt in onCreate.
 */
package com.valrenex.firsttouch.contacts.user.create;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * A simple fragment that lists team members to add and allow the user to select a role
 * for adding a team member.
 */
public class AddTeamMembersFragment extends RoboFragment {

    /**
     * Argument key read in onCreate; when true on a fresh start, the current session user becomes
     * the first listed member.
     */
    public static final String ARGS_KEY_SHOW_CURRENT_USER = "StateKey.showCurUser";
    /**
     * Keys of the three parallel arrays written by onSaveInstanceState; entry i of each array
     * belongs to the same member.
     */
    private static final String STATE_KEY_MEMBER_NAMES = "StateKey.names";
    private static final String STATE_KEY_MEMBER_EMAILS = "StateKey.emails";
    private static final String STATE_KEY_MEMBER_ROLES = "StateKey.roles";

    /** The listener that responds to events from this fragment. */
    public interface Listener {
        void onAddMember(@NonNull AddTeamMembersFragment caller, @NonNull String role);
        void onCompleted(@NonNull AddTeamMembersFragment caller);
    }

    /** The data object that represents the info of a member. */
    public static class MemberInfo {
        public String name;
        public String role;
        public String email;
    }

    /**
     * Injected by RoboGuice when the view is created, so any code that touches it, including
     * addMember, must run after onViewCreated.
     */
    @InjectView(android.R.id.list)
    private ListView list;
    /**
     * Created lazily and null until there is at least one member, either seeded or restored in
     * onCreate or added by addMember.
     */
    private MembersAdapter adapter;
    private Listener listener;
    /**
     * Backing list shared with the adapter; new rows appear by appending here and calling
     * notifyDataSetChanged.
     */
    private List<MemberInfo> members;

    /** Creates a new instance of this class. */
    @NonNull
    public static AddTeamMembersFragment newInstance(boolean showCurrentUser) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_KEY_SHOW_CURRENT_USER, showCurrentUser);
        AddTeamMembersFragment frag = new AddTeamMembersFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the arguments decide the initial content; on
        // re-creation the saved arrays decide it and the argument is ignored.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null && args.getBoolean(ARGS_KEY_SHOW_CURRENT_USER)) {
                MemberInfo curInfo = getCurrentUserInfo();
                // If no usable session user is found, members and adapter stay null and the list
                // starts empty.
                if (curInfo != null) {
                    members = new ArrayList<MemberInfo>();
                    members.add(curInfo);
                    adapter = new MembersAdapter(members);
                }
            }
        }
        else {
            String[] memberNames = savedInstanceState.getStringArray(STATE_KEY_MEMBER_NAMES);
            String[] memberEmails = savedInstanceState.getStringArray(STATE_KEY_MEMBER_EMAILS);
            String[] memberRoles = savedInstanceState.getStringArray(STATE_KEY_MEMBER_ROLES);
            // The arrays are only present when a non-empty list was saved; otherwise members stays
            // null, just as on a fresh start.
            if (memberNames != null &&
                    memberEmails != null &&
                    memberRoles != null) {
                members = new ArrayList<MemberInfo>();
                // The names array sets the count, and entries are paired by index, so names[1],
                // emails[1] and roles[1] form the second member.
                int len = memberNames.length;
                for (int i = 0; i < len; i++) {
                    MemberInfo info = new MemberInfo();
                    info.name = memberNames[i];
                    info.email = memberEmails[i];
                    info.role = memberRoles[i];
                    members.add(info);
                }
                adapter = new MembersAdapter(members);
            }
        }
    }

    /** Gets the info of the currently active user (for adding to the member list). */
    @Nullable
    protected MemberInfo getCurrentUserInfo() {
        // Returns null unless a session exists and its display name, username and role are all
        // non-blank; the username serves as the email.
        MemberInfo result = null;
        Session session = Session.getCurrent();
        if (session != null) {
            String name = session.getDisplayName();
            String email = session.getUsername();
            String role = session.getRole();
            if (StringUtils.isNoneBlank(name, email, role)) {
                result = new MemberInfo();
                result.name = name;
                result.email = email;
                result.role = role;
            }
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for a null or empty list, which is why onCreate treats missing arrays
        // as no members.
        if (members != null && !members.isEmpty()) {
            String[] memberNames = new String[members.size()];
            String[] memberEmails = new String[members.size()];
            String[] memberRoles = new String[members.size()];
            // The shared index keeps the three arrays aligned in list order.
            int i = 0;
            for (MemberInfo m : members) {
                memberNames[i] = m.name;
                memberEmails[i] = m.email;
                memberRoles[i] = m.role;
                i++;
            }
            outState.putStringArray(STATE_KEY_MEMBER_NAMES, memberNames);
            outState.putStringArray(STATE_KEY_MEMBER_EMAILS, memberEmails);
            outState.putStringArray(STATE_KEY_MEMBER_ROLES, memberRoles);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_team_members,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen view is recorded only on first creation, not when the view is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            AnalyticsHelper.recordScreenView(getActivity(), "Coach Build Team", "Contacts");
        }

        // Each button sends a fixed role string, staff, player or family, to the Listener; clicks
        // are dropped while no listener is set.
        view.findViewById(R.id.addStaffButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddMember(AddTeamMembersFragment.this, "staff");
                }
            }
        });
        view.findViewById(R.id.addPlayerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddMember(AddTeamMembersFragment.this, "player");
                }
            }
        });
        view.findViewById(R.id.addParentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddMember(AddTeamMembersFragment.this, "family");
                }
            }
        });

        // Non-selectable padding views are added above and below the rows before any setAdapter
        // call, the order older ListView versions require for header views.
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.addHeaderView(inflater.inflate(R.layout.material_list_padding, list, false),
                null, false);
        list.addFooterView(inflater.inflate(R.layout.material_list_padding, list, false),
                null, false);
        // Only a seeded or restored list has an adapter at this point; otherwise the empty view
        // shows until addMember creates one.
        if (adapter != null) {
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the done item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The done item is consumed even when no listener is set, so it never falls through to the
        // superclass.
        if (R.id.action_done == item.getItemId()) {
            if (listener != null) {
                listener.onCompleted(this);
            }
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Appends a member built from the entered details; the phone is accepted but not stored. The
     * display name joins the non-blank parts: first Ann and last Lee give "Ann Lee", only last Lee
     * gives "Lee", and neither gives an empty name, which the row then replaces with the email.
     */
    public void addMember(@NonNull String role, @NonNull String email,
                          @Nullable String first, @Nullable String last, @Nullable String phone) {
        MemberInfo member = new MemberInfo();
        member.email = email;
        member.role = role;
        boolean hasFirst = StringUtils.isNotBlank(first);
        boolean hasLast = StringUtils.isNotBlank(last);
        if (hasFirst && hasLast) {
            member.name = String.format("%s %s", first, last);
        }
        else if (hasFirst) {
            member.name = first;
        }
        else if (hasLast) {
            member.name = last;
        }
        else {
            member.name = "";
        }
        if (members == null) {
            members = new ArrayList<MemberInfo>();
        }
        members.add(member);
        // The first member creates the adapter and attaches it to the list, which needs the view
        // to exist; later members only refresh the existing adapter.
        if (adapter == null) {
            adapter = new MembersAdapter(members);
            list.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
        // Refresh the options menu now that the member list has changed.
        getActivity().supportInvalidateOptionsMenu();
    }

    /** Gets the set of entered member emails (if any). */
    @NonNull
    public Set<String> getListedMemberEmails() {
        // Returns an immutable empty set when no member was ever added; otherwise a new set of the
        // non-blank emails, in which duplicate entries appear once.
        Set<String> result;
        if (members == null) {
            result = Collections.emptySet();
        }
        else {
            result = new StringSet();
            for (MemberInfo member : members) {
                if (StringUtils.isNotBlank(member.email)) {
                    result.add(member.email);
                }
            }
        }
        return result;
    }

    /** Holds the views of a single member list item. */
    private static class ViewHolder {
        public TextView name;
        public TextView role;
        public TextView email;
    }

    /**
     * Adapts the shared members list to rows; each item id is simply its position.
     */
    private static class MembersAdapter extends BaseAdapter {
        List<MemberInfo> data;

        public MembersAdapter(@NonNull List<MemberInfo> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is supplied; its TextViews are cached
            // in a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_add_team_members_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.email = (TextView) convertView.findViewById(R.id.email);
                holder.role = (TextView) convertView.findViewById(R.id.role);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            MemberInfo userInfo = data.get(position);
            holder.email.setText(userInfo.email);
            holder.role.setText(userInfo.role);
            // A blank name falls back to the email, so members added without a first or last name
            // still show a label.
            holder.name.setText(StringUtils.isNotBlank(userInfo.name) ?
                    userInfo.name : userInfo.email);
            return convertView;
        }
    }
}
