/*
 * Describes a module with an ID, names in several locales, an icon and free-form parameters.
 * getName chooses the name for the current locale and falls back to US English.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * POJO class for module operations.
 */
public class Module {
    private String id;
    private List<LocalizedText> name;
    private ImageFile image;
    private HashMap<String, Object> params;


    public Module() {}
    public Module(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Must supply the ID");
        }

        this.id = id;
    }


    public String getId() {
        return this.id;
    }

    public String getName() {
        // The emptiness check is needed because getTextWithCurrentLocale throws on an empty list.
        // The result is null when no entry matches either locale.
        if ((this.name != null) && (this.name.size() > 0)) {
            LocalizedText label = LocalizedText.getTextWithCurrentLocale(this.name, Locale.US);

            if (label != null) {
                return label.getText();
            }
        }

        return null;
    }
    public void addName(LocalizedText name) {
        if (name == null) {
            throw new IllegalArgumentException("Must supply the name");
        }

        // The list is created on the first add. Names are appended without checking their locale,
        // and lookup uses the first entry matching the current locale.
        if (this.name == null) {
            this.name = new ArrayList<LocalizedText>();
        }

        this.name.add(name);
    }

    public ImageFile getIcon() {
        return this.image;
    }
    public void setIcon(ImageFile icon) {
        this.image = icon;
    }


    public String getStringParam(@NonNull String name) {
        // Returns null when there are no params or the key is absent.
        if (this.params != null) {
            Object val = this.params.get(name);

            // Non-string values are not returned
            return val instanceof String ? (String) val : null;
        }

        return null;
    }
}
