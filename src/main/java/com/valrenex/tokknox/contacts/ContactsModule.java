/*
 * Builds the intent that opens the contacts list, whose activity class is named by a string
 * resource. It sets the extra that allows adding users, and returns null if no intent could be
 * built.
 */
package com.valrenex.tokknox.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.app.ActivityLauncher;

public class ContactsModule {
    public static Intent createHomeActivityIntent(@NonNull Context context) {
        Intent intent = ActivityLauncher.createActivityIntentFromResourceString(context,
                R.string.appconfig_contacts_list_activity_class);
        return intent != null ? intent.putExtra(FragArgKeys.CONTACT_LIST_ALLOW_ADD_USER, true) : null;
    }
}
