/*
 * Supplies two User orderings and picks one from the contact name sorting preference. Each
 * ordering takes a fallback string per user, display name first, and compares case-insensitively,
 * with users whose fallback is null sorted after the rest.
 */
package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.users.model.User;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class UsersComparator {
  public static final Comparator<User> LAST_WORD_IN_DISPLAY_NAME = new Comparator<User>() {
    @Override
    public int compare(User lhs, User rhs) {
      String s1 = getComparand(lhs);
      String s2 = getComparand(rhs);
      // Only the text after the last space is compared, so "Ada King" gives "King"; a string with
      // no space is compared whole, since lastIndexOf returns -1.
      return s1 != null && s2 != null ? s1.substring(s1.lastIndexOf(' ') + 1).compareToIgnoreCase(s2.substring(s2.lastIndexOf(' ') + 1)) : (s1 != null ? -1 : (s2 != null ? 1 : 0));
    }

    // Falls back from a blank display name to last name, then first name, then email, which is
    // returned even when null.
    private String getComparand(User u) {
      String s = u.getDisplayName();
      if (!StringUtils.isNotBlank(s)) {
        s = u.getLastName();
        if (!StringUtils.isNotBlank(s)) {
          s = u.getFirstName();
          s = StringUtils.isNotBlank(s)? s : u.getEmail();
        }
      }
      return (s);
    }

  };

  public static final Comparator<User> FIRST_WORD_IN_DISPLAY_NAME = new Comparator<User>() {
    @Override
    public int compare(User lhs, User rhs) {
      String s1 = getComparand(lhs);
      String s2 = getComparand(rhs);
      // The whole fallback string is compared, so for a display name its first word leads the
      // order.
      return s1 != null && s2 != null ? s1.compareToIgnoreCase(s2) : (s1 != null ? -1 : (s2 != null ? 1 : 0));
    }

    private String getComparand(User u) {
      String s = u.getDisplayName();
      if (!StringUtils.isNotBlank(s)) {
        s = u.getFirstName();
        if (!StringUtils.isNotBlank(s)) {
          s = u.getLastName();
          s = StringUtils.isNotBlank(s)? s : u.getEmail();
        }
      }
      return (s);
    }
  };

  /**
   * Any stored value other than the last-name option selects FIRST_WORD_IN_DISPLAY_NAME.
   */
  public static Comparator<User> get(Context context) {
    SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(context);
    String nameSorting = appPref.getString("pref_key_contact_name_sorting", context.getString(R.string.appconfig_pref_contact_name_sorting_value_default));
    if (StringUtils.equals(nameSorting, context.getResources().getString(R.string.appconfig_pref_contact_name_sorting_value_lastname))) {
      return LAST_WORD_IN_DISPLAY_NAME;
    }
    else {
      return FIRST_WORD_IN_DISPLAY_NAME;
    }
  }
}
