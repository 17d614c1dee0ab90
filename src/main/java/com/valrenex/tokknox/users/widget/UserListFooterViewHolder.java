package com.valrenex.tokknox.users.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrenex.tokknox.R;

/**
 * View holder for showing a "number of people" footer in a list.
 */
public class UserListFooterViewHolder extends RecyclerView.ViewHolder {

	/**
	 * The view passed in must be a TextView, because update casts itemView to one.
	 */
	public UserListFooterViewHolder(@NonNull TextView footerView) {
		super(footerView);
	}

	public void update(int itemsCount) {
		TextView text = (TextView) this.itemView;
		// The count is passed twice: once to pick the plural form and once as the format argument.
		text.setText(text.getResources().getQuantityString(R.plurals.numberOfPeople, itemsCount, itemsCount));
	}

}
