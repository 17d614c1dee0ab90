/*
 * Pairs a role name with a list of localized label texts and resolves one label's text through
 * LocalizedText.
 */
package com.valrenex.tokknox.users.model;

import java.util.List;
import java.util.Locale;

public class RoleLabel {

    private String role;
    private List<LocalizedText> labels;

    /**
     * Leaves role and labels null; getText then returns null.
     */
    public RoleLabel() {
    }

    /**
     * Requires a non-null role and at least one label; the list reference is stored as given, not
     * copied.
     */
    public RoleLabel(String role, List<LocalizedText> labels) {

        if (role == null) {
            throw new IllegalArgumentException("Must supply the role");
        }

        if (labels == null || labels.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one label text");
        }

        this.role = role;
        this.labels = labels;
    }

    public String getRole() {
        return role;
    }

    public String getText() {
        String s = null;
        if (labels != null && labels.size() > 0) {
            // Locale choice is delegated to LocalizedText with Locale.US passed in; a null match
            // or missing labels make getText return null.
            LocalizedText l = LocalizedText.getTextWithCurrentLocale(labels, Locale.US);
            if (l !=null) {
                s = l.getText();
            }
        }
        return s;
    }
}
