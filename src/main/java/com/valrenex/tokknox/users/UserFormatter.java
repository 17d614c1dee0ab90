package com.valrenex.tokknox.users;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.User;

import org.apache.commons.lang3.StringUtils;

public final class UserFormatter {
    /**
     * Creates user name.
     * <ul>
     *     <li>
     *         If the display name is present, then select the display name
     *     </li>
     *     <li>
     *         If the display name is not present, then select the First and the Last names
     *         (if the both are present, otherwise the one that is present)
     *     </li>
     *     <li>
     *         If the First and the Last names are not present, then select e-mail.
     *     </li>
     * </ul>
     * @param displayName Display name
     * @param firstName First name
     * @param lastName Last name
     * @param email E-mail address
     * @return Formatted user name
     */
    public static String formatName(String displayName, String firstName, String lastName, String email) {
        // A blank value counts as absent here: null, empty and whitespace-only all fall through to
        // the next option.
        if (StringUtils.isNotBlank(displayName)) {
            return displayName;
        }

        boolean hasFirst = StringUtils.isNotBlank(firstName);
        boolean hasLast = StringUtils.isNotBlank(lastName);

        if (hasFirst && hasLast) {
            // For example, "Ann" and "Lee" give "Ann Lee". The names are joined as given, without
            // trimming.
            return String.format("%s %s", firstName, lastName);
        }

        if (hasFirst || hasLast) {
            return hasFirst ? firstName : lastName;
        }

        // This is reached only when all three names are blank, and the email is returned even if
        // it is null or blank.
        return email;
    }


    public static String formatName(@NonNull User user) {
        return formatName(user.getDisplayName(), user.getFirstName(), user.getLastName(), user.getEmail());
    }
}
