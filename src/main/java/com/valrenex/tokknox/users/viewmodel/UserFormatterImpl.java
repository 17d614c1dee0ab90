package com.valrenex.tokknox.users.viewmodel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats users for display, with the "not registered" text loaded once from resources when the
 * instance is built.
 */
public class UserFormatterImpl implements UserFormatter {

	/**
	 * The text that will be used for unregistered users.
	 */
	private final String notLoggedInDescription;

	@Inject
	public UserFormatterImpl(@NonNull Context context) {
		// Read once here, so a locale change after injection is not picked up by this instance.
		this.notLoggedInDescription = context.getString(R.string.activity_contact_list_user_not_registered);
	}

	@Override
	@NonNull
	public String formatName(@NonNull User user) {
		// Use the display name
		String name = user.getDisplayName();
		// A display name that is blank or only whitespace counts as missing, the same as null.
		if (!StringUtils.isNotBlank(name)) {
			// Fall back to the first and last names
			String firstName = user.getFirstName();
			String lastName = user.getLastName();
			boolean hasFirstName = StringUtils.isNotBlank(firstName);
			boolean hasLastName = StringUtils.isNotBlank(lastName);
			// Two present names are joined by a single space, e.g. "Ada" and "Lovelace" give "Ada
			// Lovelace".
			if (hasFirstName && hasLastName) {
				name = String.format("%s %s", firstName, lastName);
			} else if (!hasFirstName && !hasLastName) {
				// No name at all. Just use the e-mail address.
				name = user.getEmail();
			} else if (hasFirstName) {
				// User has only first name
				name = firstName;
			} else {
				// User has only last name
				name = lastName;
			}
		}
		// This can still be null or blank when the e-mail address is null or blank, despite the
		// non-null declaration.
		return name;
	}

	@Override
	@NonNull
	public String formatDescription(@NonNull User user) {
		// Use the title as the default description
		String description = user.getStringExtras("title");
		// The "title" extra is only ever shown as is for registered users; unregistered users
		// always get the status text appended or used alone.
		if (user.isRegistered()) {
			// Show the title for registered users
			if (!StringUtils.isNotBlank(description)) {
				// Nothing to show
				description = "";
			}
		} else {
			// Show the "not registered" status
			if (StringUtils.isNotBlank(description)) {
				// Join the description and registration status
				description = String.format("%s, %s", description, this.notLoggedInDescription);
			} else {
				// Nothing except the registration status
				description = this.notLoggedInDescription;
			}
		}
		return description;
	}

}
