/*
 * A RecyclerView adapter for user list items, built on BaseListAdapter. It supplies a footer with
 * a pluralised people count and data rows backed by UserListItemViewHolder, and passes row clicks
 * to an optional Listener.
 */
package com.valrenex.tokknox.users.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.widget.BaseListAdapter;
import com.valrenex.tokknox.widget.ItemCountFooter;

import java.util.List;

public class UserListAdapter extends BaseListAdapter<UserListItem> {

	/**
	 * May be null; the click handler reads it at click time, so a listener set after rows exist
	 * still applies to them.
	 */
	private Listener listener;

	public UserListAdapter(@NonNull List<? extends UserListItem> data) {
		super(data);
	}

	public void setListener(@Nullable Listener newListener) {
		this.listener = newListener;
	}

	@Override
	protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View innerView = inflater.inflate(R.layout.list_footer_single_line_text, parent, false);
		// The footer uses the same numberOfPeople plural resource as UserListFooterViewHolder.
		return new ItemCountFooter((TextView) innerView, R.plurals.numberOfPeople);
	}

	@Override
	protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final UserListItemViewHolder holder = new UserListItemViewHolder(
				inflater.inflate(R.layout.user_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// NO_POSITION is returned while the holder is removed or its position is
					// pending, so such clicks are dropped.
					int pos = holder.getAdapterPosition();
					if (RecyclerView.NO_POSITION != pos) {
						// The adapter position counts header rows, so subtracting getHeaderCount()
						// gives the data index; with one header, position 3 maps to item 2.
						listener.onListItemClicked(UserListAdapter.this, UserListAdapter.this.getData(pos - getHeaderCount()));
					}
				}
			}
		});
		return holder;
	}

	@Override
	protected void bindData(@NonNull RecyclerView.ViewHolder holder, @NonNull UserListItem data) {
		((UserListItemViewHolder)holder).bind(data);
	}

	public interface Listener {

		void onListItemClicked(@NonNull UserListAdapter adapter, @NonNull UserListItem item);

	}

}
