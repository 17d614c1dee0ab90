/*
 * A row model for a user list. The user id is fixed at construction, while the shown name and
 * description start null and can be set or changed later.
 */
package com.valrenex.tokknox.users.viewmodel;

import android.support.annotation.NonNull;

/**
 * One row of a user list: whose row it is, and the name and description it shows.
 */
public class UserListItem {
	private final String userId;
	private String name;
	private String description;

	public UserListItem(@NonNull String userId) {
		// The id is final and marked non-null; nothing checks it here.
		this.userId = userId;
	}

	@NonNull
	public String getUserId() {
		return userId;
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
}
