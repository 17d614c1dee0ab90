/*
 * Holds the mute switch of the group info list header, looked up once in the constructor, and sets
 * its checked state through update.
 */
package com.valrenex.firsttouch.contacts.groupinfo.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.valrenex.firsttouch.contacts.R;

public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
    public final SwitchCompat muteSwitch;

    public ListHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        muteSwitch = (SwitchCompat) itemView.findViewById(R.id.muteSwitch);
    }

    public void update(boolean muted) {
        muteSwitch.setChecked(muted);
    }
}
