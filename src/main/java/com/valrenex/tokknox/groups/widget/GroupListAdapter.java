/*
 * Feeds group list items into a RecyclerView through the inherited BaseListAdapter. It supplies a
 * row holder for each group and a footer that shows the group count through the numberOfGroups
 * plurals. A click on a row is mapped back to that row's item and passed to an optional Listener.
 */
package com.valrenex.tokknox.groups.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.groups.viewmodel.GroupListItem;
import com.valrenex.tokknox.widget.BaseListAdapter;
import com.valrenex.tokknox.widget.ItemCountFooter;

import java.util.List;

public class GroupListAdapter extends BaseListAdapter<GroupListItem> {

    public interface Listener {
        void onListItemClicked(@NonNull final GroupListAdapter adapter,
                               @NonNull final GroupListItem data);
    }

    /**
     * When null, clicks are ignored. It can be replaced at any time because the click handler
     * reads it only when a click happens.
     */
    private Listener listener;

    public GroupListAdapter(@NonNull List<? extends GroupListItem> data) {
        super(data);
    }

    public void setListener(@Nullable final Listener l) {
        listener = l;
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        return new ItemCountFooter((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_single_line_text, parent, false), R.plurals.numberOfGroups);
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent) {
        final GroupListItemViewHolder holder = new GroupListItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time, not captured at creation, because a
                    // holder is reused for different rows. NO_POSITION appears while a row is
                    // being removed or a layout update is pending.
                    final int pos = holder.getAdapterPosition();
                    if (RecyclerView.NO_POSITION != pos) {
                        // Subtracting the header count turns an adapter position into a data
                        // index; with one header, position 3 maps to getData(2).
                        listener.onListItemClicked(GroupListAdapter.this, getData(pos - getHeaderCount()));
                    }
                }
            }
        });
        return holder;
    }

    @Override
    protected void bindData(@NonNull RecyclerView.ViewHolder holder, @NonNull GroupListItem data) {
        ((GroupListItemViewHolder) holder).bind(data);
    }
}
