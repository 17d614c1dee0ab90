/*
 * Base adapter for a list of alert groups that holds the organisation's alert group together with
 * its subgroups, sorted by display name. setAlertGroups rebuilds the list, works out whether the
 * current user may edit, sorts and notifies once. onNewGroupCreated feeds a new group back through
 * that same path. Subclasses supply the views, read isAllowEdit and call notifyGroupEdit to hand
 * edits to an optional listener.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.support.annotation.NonNull;
import android.widget.BaseAdapter;

import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseAlertGroupsListAdapter extends BaseAdapter {
    private List<Group> groups;
    private GroupActionListener groupActionListener;
    private Comparator<Group> nameComparator;
    private Group orgAlertGroup;
    private boolean allowEdit;

    public void setGroupActionListener(GroupActionListener l) {
        groupActionListener = l;
    }

    protected void notifyGroupEdit(@NonNull Group group) {
        if (null != groupActionListener) {
            groupActionListener.onEdit(this, group);
        }
    }

    public void setAlertGroups(@NonNull Group orgAlertGroup, @NonNull List<Group> alertGroups) {
        this.orgAlertGroup = orgAlertGroup;
        // Edit rights are recomputed on each call: true only when the current session user is
        // among the org group's admin ids.
        allowEdit = orgAlertGroup.getAdminIds().contains(Session.getCurrent().getUserId());

        if (null == groups) {
            groups = new ArrayList<>();
        } else {
            groups.clear();
        }
        ((ArrayList)groups).ensureCapacity(alertGroups.size() + 1);
        groups.add(orgAlertGroup);
        groups.addAll(alertGroups);
        // The org group is sorted along with the rest, so it is not kept at the top.
        sortGroups();
        notifyDataSetChanged();
    }

    /**
     * Expects setAlertGroups to have run first, since the stored org group is passed back into it;
     * the org group is taken out of the copy because setAlertGroups adds it again.
     */
    public void onNewGroupCreated(@NonNull Group newGroup) {
        // We want to notify dataset change in one shot
        GroupsList groups = new GroupsList();
        if (null != this.groups) {
            groups.addAll(this.groups);
        }
        if (null != orgAlertGroup) {
            groups.remove(orgAlertGroup);
        }
        groups.add(newGroup);
        setAlertGroups(orgAlertGroup, groups);
    }

    public Group getOrgAlertGroup() {
        return orgAlertGroup;
    }

    protected Comparator<Group> getComparator() {
        if (null == nameComparator) {
            nameComparator = new Comparator<Group>() {
                @Override
                public int compare(Group lhs, Group rhs) {
                    String lhsName = lhs.getDisplayName();
                    String rhsName = rhs.getDisplayName();
                    // Do a case insensitive comparison
                    return (StringUtils.isNotBlank(lhsName) && StringUtils.isNotBlank(rhsName))
                            ? StringUtils.lowerCase(lhsName).compareTo(StringUtils.lowerCase(rhsName))
                            : (StringUtils.isNotBlank(lhsName))
                                ? -1
                                : (StringUtils.isNotBlank(rhsName))
                                    ? 1
                                    : 0;
                }
            };
        }
        return nameComparator;
    }

    protected boolean isAllowEdit() {
        return allowEdit;
    }

    protected void sortGroups() {
        Collections.sort(groups, getComparator());
    }

    @Override
    public int getCount() {
        return (null != groups && !groups.isEmpty())
                ? groups.size()
                : 0;
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever sorting moves a group.
        return position;
    }

    public static interface GroupActionListener {
        void onEdit(@NonNull BaseAlertGroupsListAdapter adapter, @NonNull Group group);
    }
}
