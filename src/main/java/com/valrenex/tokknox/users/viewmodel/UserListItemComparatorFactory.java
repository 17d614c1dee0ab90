package com.valrenex.tokknox.users.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.valrenex.tokknox.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a name-based comparator chosen by the contact sorting preference. The preference is
 * read once in the constructor, so later changes to it need a new factory.
 */
public class UserListItemComparatorFactory implements Provider<UserListItemComparator> {

	private final String preferredNameSorting;
	private final String lastNameSortingValue;

	@Inject
	public UserListItemComparatorFactory(@NonNull Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.preferredNameSorting = preferences.getString(
				"pref_key_contact_name_sorting",
				context.getString(R.string.appconfig_pref_contact_name_sorting_value_default));
		// Only an exact match with this value selects last-name sorting; every other value sorts
		// by first name.
		this.lastNameSortingValue = context.getString(R.string.appconfig_pref_contact_name_sorting_value_lastname);
	}

	@Override
	public UserListItemComparator get() {
		// Passing null makes the stored preference value decide the comparator.
		return get(null);
	}

	@NonNull
	public UserListItemComparator get(@Nullable String nameSorting) {
		// Get the name format from the preferences if none was supplied
		if (StringUtils.isBlank(nameSorting)) {
			nameSorting = this.preferredNameSorting;
		}

		// Pick the appropriate comparator
		UserListItemComparator contactComparator;
		// The comparators are cached in static fields and shared across all factories. The lazy
		// creation is not synchronized, so concurrent first calls may each build one, which is
		// harmless because they behave the same.
		if (StringUtils.equals(nameSorting, this.lastNameSortingValue)) {
			// Compare by last names
			if (lastNameComparator == null) {
				lastNameComparator = new UserListItemComparator() {
					@Override
					public int compare(UserListItem lhs, UserListItem rhs) {
						String leftName = lhs.getName();
						String rightName = rhs.getName();
						int result;
						if (leftName != null && rightName != null) {
							// Get the last names
							leftName = leftName.substring(leftName.lastIndexOf(' ') + 1);
							rightName = rightName.substring(rightName.lastIndexOf(' ') + 1);
							result = leftName.compareToIgnoreCase(rightName);
						} else if (leftName != null) {
							// Keep the non-null value first
							result = -1;
						} else if (rightName != null) {
							// Keep the non-null value first
							result = 1;
						} else {
							// Keep pre-existing order for two null values
							result = 0;
						}
						return result;
					}
				};
			}
			contactComparator = lastNameComparator;
		} else {
			// Any other value means we'll compare by first name
			if (firstNameComparator == null) {
				firstNameComparator = new UserListItemComparator() {
					@Override
					public int compare(UserListItem lhs, UserListItem rhs) {
						String leftName = lhs.getName();
						String rightName = rhs.getName();
						int result;
						if (leftName != null && rightName != null) {
							// Do the comparison as-is
							result = leftName.compareToIgnoreCase(rightName);
						} else if (leftName != null) {
							// Keep the non-null value first
							result = -1;
						} else if (rightName != null) {
							// Keep the non-null value first
							result = 1;
						} else {
							// Keep pre-existing order for two null values
							result = 0;
						}
						return result;
					}
				};
			}
			contactComparator = firstNameComparator;
		}
		return contactComparator;
	}

	/**
	 * Comparator for sorting by first names.
	 */
	private static UserListItemComparator firstNameComparator;

	/**
	 * Comparator for sorting by last names.
	 */
	private static UserListItemComparator lastNameComparator;

}
