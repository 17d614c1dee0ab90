/*
 * Extends the user list adapter with a header row that holds a mute switch. The switch's state
 * comes from groupMuted, which is set through setGroupMuted. When the user flips the switch, the
 * shared muteSwitchListener reports it to the optional MuteListener. bindHeader detaches that
 * listener while it applies groupMuted, so only user changes reach the MuteListener.
 */
package com.valrenex.firsttouch.contacts.groupinfo.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.widget.UserListAdapter;

import java.util.List;

public class GroupMemberListAdapter extends UserListAdapter {
    private MuteListener muteListener;
    private boolean groupMuted;

    public interface MuteListener {
        void onMuteToggled(@NonNull GroupMemberListAdapter adapter, boolean on);
    }

    /**
     * One listener instance is shared by every header view holder. It reads muteListener when the
     * event fires, so a listener set after the header was created still receives toggles.
     */
    private CompoundButton.OnCheckedChangeListener muteSwitchListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (muteListener != null) {
                        muteListener.onMuteToggled(GroupMemberListAdapter.this, isChecked);
                    }
                }
            };

    public GroupMemberListAdapter(@NonNull List<? extends UserListItem> data) {
        super(data);
    }

    public void setMuteListener(@Nullable MuteListener listener) {
        this.muteListener = listener;
    }

    public void setGroupMuted(boolean muted) {
        groupMuted = muted;
        // Position 0 is rebound so that bindHeader can copy the new flag onto the switch.
        notifyItemChanged(0);
    }


    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        ListHeaderViewHolder vh = new ListHeaderViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_group_info_list_header, parent, false));
        vh.muteSwitch.setOnCheckedChangeListener(muteSwitchListener);
        return vh;
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder viewHolder) {
        ListHeaderViewHolder vh = (ListHeaderViewHolder) viewHolder;
        // setChecked fires the checked-change listener when the state changes, so the listener is
        // removed first. Otherwise rebinding would report groupMuted back to the MuteListener as
        // if the user had toggled it.
        vh.muteSwitch.setOnCheckedChangeListener(null);
        vh.update(groupMuted);
        vh.muteSwitch.setOnCheckedChangeListener(muteSwitchListener);
    }
}
