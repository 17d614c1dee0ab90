package com.valrenex.tokknox.users.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder for showing a header in a list.
 */
public class UserListHeaderViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Holds a header view as is, with no binding of its own.
	 */
	public UserListHeaderViewHolder(@NonNull View headerView) {
		super(headerView);
	}

}
