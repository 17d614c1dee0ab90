/*
 * Pairs a locale string with a text. It picks from a list the entry for the device's current
 * locale, or else the entry for a given fallback locale.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LocalizedText {
    private String locale;
    private String text;

    public LocalizedText() {}
    public LocalizedText(@NonNull String locale, @NonNull String text) {
        this.locale = locale;
        this.text = text;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getText() {
        return this.text;
    }


    public static LocalizedText getTextWithCurrentLocale(@NonNull List<LocalizedText> texts, @NonNull Locale fallback) {
        if (texts.isEmpty()) {
            throw new IllegalArgumentException("Must supply the list of texts");
        }

        final int count = texts.size();

        LocalizedText target = null;
        LocalizedText fallbackLabel = null;

        int ptr = 0;
        boolean found = false;
        // Locales are compared in their toString form, such as "en_US", ignoring case.
        final String currentLocale = Locale.getDefault().toString();
        final String fallbackLocale = fallback.toString();

        // The scan stops at the first current-locale match, while later fallback matches overwrite
        // earlier ones, so the last fallback wins. Example: default de_DE, fallback en_US, list
        // [en_US, fr_FR] returns the en_US entry; with neither locale present the result is null.
        while (!found && ptr < count) {
            target = texts.get(ptr++);
            if (StringUtils.equalsIgnoreCase(currentLocale, target.locale)) {
                found = true;
            } else if (StringUtils.equalsIgnoreCase(fallbackLocale, target.locale)) {
                fallbackLabel = target;
            }
        }

        if (!found && fallbackLabel == null) {
            return null;
        } else if (!found) {
            return fallbackLabel;
        }

        return target;
    }
}
