/*
 * Binds one user row: it shows the name, shows or hides the description, and loads the avatar. The
 * avatar's tag records which user's picture is shown, so rebinding the same user skips the load.
 */
package com.valrenex.tokknox.users.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import org.apache.commons.lang3.StringUtils;

public class UserListItemViewHolder extends RecyclerView.ViewHolder {

	private final ImageView avatar;
	private final TextView description;
	private final TextView name;

	public UserListItemViewHolder(@NonNull View itemView) {
		super(itemView);
		// The views are looked up once here so that bind can reuse them; the layout must contain
		// all three IDs.
		this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
		this.name = (TextView) itemView.findViewById(R.id.name);
		this.description = (TextView) itemView.findViewById(R.id.description);
	}

	public void bind(@NonNull UserListItem info) {
		this.name.setText(info.getName());

		// Show/hide the description, depending on whether something is set
		String descriptionText = info.getDescription();
		if (StringUtils.isNotBlank(descriptionText)) {
			this.description.setVisibility(View.VISIBLE);
			this.description.setText(info.getDescription());
		} else {
			// GONE collapses the row instead of leaving an empty line.
			this.description.setVisibility(View.GONE);
		}

		// Only reload avatar if we're showing a different user
		final String userId = info.getUserId();
		// The tag is null on a fresh view. A null user ID against a null tag counts as equal, so
		// no load happens.
		final String existingUser = (String) this.avatar.getTag();
		if (!StringUtils.equals(existingUser, userId)) {
			// Keep track of whose picture is displayed
			this.avatar.setTag(userId);
			ThumbnailUtils.loadUserAvatar(this.avatar.getContext(), userId, this.avatar);
		}
	}

}
