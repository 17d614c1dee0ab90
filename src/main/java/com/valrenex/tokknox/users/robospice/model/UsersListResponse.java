/*
 * Carries the users list that the server returns alongside the usual API status fields.
 */
package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.UsersList;

public class UsersListResponse extends ApiResponse {

	/** The users info. */
	public UsersList users;

}
