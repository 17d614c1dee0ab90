/*
 * Maps a role name and organization category to a pluralized label resource. It returns either the
 * formatted string for a given count or a RoleLabel holding the singular form in the current
 * default locale. Role names are matched ignoring case. Club teams know staff, player and family,
 * and flight teams know only staff and player. Any other combination, including another category
 * or a null name, falls back to the unknown label.
 */
package com.valrenex.gps.users.model;

import android.content.Context;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.RoleLabel;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class GpsUserRole
{
    private GpsUserRole() {}

    public static String getDefaultLabel(Context context,
                                         String roleName,
                                         String orgType,
                                         int orgCategory,
                                         int quantity)
    {
        // Negative counts are rejected before any resource lookup; zero is allowed and passed on
        // to the plural rules.
        if (quantity < 0) {
            throw new IllegalArgumentException("Quantity must be non-negative");
        }

        int pluralResId = R.plurals.role_label_unknown;

        // Example: CLUB_TEAM with "Player" picks role_label_player, while FLIGHT_TEAM with
        // "family" matches neither branch and keeps role_label_unknown.
        if (GpsOrgCategory.CLUB_TEAM == orgCategory) {
            if (StringUtils.equalsIgnoreCase(roleName, "staff")) {
                pluralResId = R.plurals.role_label_staff;
            } else if (StringUtils.equalsIgnoreCase(roleName, "player")) {
                pluralResId = R.plurals.role_label_player;
            } else if (StringUtils.equalsIgnoreCase(roleName, "family")) {
                pluralResId = R.plurals.role_label_family;
            }
        } else if (GpsOrgCategory.FLIGHT_TEAM == orgCategory) {
            if (StringUtils.equalsIgnoreCase(roleName, "staff")) {
                pluralResId = R.plurals.role_label_staff_tournament;
            } else if (StringUtils.equalsIgnoreCase(roleName, "player")) {
                pluralResId = R.plurals.role_label_player_tournament;
            }
        }

        return context.getResources().getQuantityString(pluralResId, quantity);
    }

    public static RoleLabel createDefaultRoleLabel(Context context,
                                                   String roleName,
                                                   String orgType,
                                                   int orgCategory)
    {
        // Only the context is checked; a null role name matches no branch and yields the unknown
        // label.
        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }

        int pluralResId = R.plurals.role_label_unknown;

        if (GpsOrgCategory.CLUB_TEAM == orgCategory) {
            if (StringUtils.equalsIgnoreCase(roleName, "staff")) {
                pluralResId = R.plurals.role_label_staff;
            } else if (StringUtils.equalsIgnoreCase(roleName, "player")) {
                pluralResId = R.plurals.role_label_player;
            } else if (StringUtils.equalsIgnoreCase(roleName, "family")) {
                pluralResId = R.plurals.role_label_family;
            }
        } else if (GpsOrgCategory.FLIGHT_TEAM == orgCategory) {
            if (StringUtils.equalsIgnoreCase(roleName, "staff")) {
                pluralResId = R.plurals.role_label_staff_tournament;
            } else if (StringUtils.equalsIgnoreCase(roleName, "player")) {
                pluralResId = R.plurals.role_label_player_tournament;
            }
        }

        // Quantity 1 selects the singular plural form, and the locale tag comes from
        // Locale.getDefault() at call time, so the label records the language it was produced in.
        LocalizedText locText = new LocalizedText(Locale.getDefault().toString(),
                context.getResources().getQuantityString(pluralResId, 1));
        ArrayList<LocalizedText> texts = new ArrayList<>(1);
        texts.add(locText);

        return new RoleLabel(roleName, texts);
    }
}
