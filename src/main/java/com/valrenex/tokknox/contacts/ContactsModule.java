package com.valrenex.tokknox.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.app.ActivityLauncher;

public class ContactsModule {
    /**
     * The activity to launch is named in a string resource rather than referenced as a class here.
     */
    public static Intent createHomeActivityIntent(@NonNull Context context) {
        return ActivityLauncher.createActivityIntentFromResourceString(context,
                R.string.appconfig_contacts_list_activity_class);
    }
}
