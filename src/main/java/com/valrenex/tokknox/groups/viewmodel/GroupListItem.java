package com.valrenex.tokknox.groups.viewmodel;

import android.support.annotation.NonNull;

/**
 * One row of a group list: whose row it is, the name and description it shows, and whether the
 * group is muted.
 */
public class GroupListItem {
    private final String groupId;
    private String name;
    private String description;
    private boolean muted;

    public GroupListItem(@NonNull String groupId) {
        this.groupId = groupId;
    }

    @NonNull
    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
