/*
 * Holds the views of one group row and fills them from a GroupListItem. Views are looked up once
 * in the constructor. bind may be called many times as the holder is recycled, so it sets every
 * view on each call.
 */
package com.valrenex.tokknox.groups.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.groups.viewmodel.GroupListItem;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class GroupListItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView avatar;
    private final TextView name;
    private final TextView description;
    private final View mutedIndicator;

    public GroupListItemViewHolder(@NonNull final View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        name = (TextView) itemView.findViewById(R.id.name);
        description = (TextView) itemView.findViewById(R.id.description);
        mutedIndicator = itemView.findViewById(R.id.mutedIndicator);
    }

    public void bind(@NonNull final GroupListItem data) {
        name.setText(data.getName());
        // Both visibilities are set explicitly because a recycled holder would otherwise keep the
        // previous group's muted indicator.
        mutedIndicator.setVisibility(data.isMuted()? View.VISIBLE : View.GONE);
        final String s = data.getDescription();
        // A null, empty or whitespace-only description hides the line with GONE, so it takes up no
        // space.
        if (StringUtils.isNotBlank(s)) {
            description.setText(s);
            description.setVisibility(View.VISIBLE);
        }
        else {
            description.setVisibility(View.GONE);
        }

        ThumbnailUtils.loadGroupAvatar(avatar.getContext(), data.getGroupId(), avatar);
    }
}
