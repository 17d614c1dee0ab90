package com.valrenex.tokknox.users.viewmodel;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.User;

/**
 * Turns a user into the two strings a user list row shows, the name line and the description line.
 * Both results are declared non-null.
 */
public interface UserFormatter {

	/**
	 * Formats the nick/name information for a user.
	 * 
	 * @param registeredUser The registered user.
	 * 
	 * @return The formatted name information.
	 */
	@NonNull
	String formatName(@NonNull User registeredUser);

	/**
	 * Formats the description information for a user.
	 * 
	 * @param registeredUser The registered user.
	 * 
	 * @return The formatted description information.
	 */
	@NonNull
	String formatDescription(@NonNull User registeredUser);

}
