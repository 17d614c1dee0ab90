/*
 * Creates an explicit Intent for the activity whose class name is set in the
 * appconfig_messaging_conversations_list_activity_class string resource. If that class cannot be
 * loaded it logs an error and returns null, so callers must check the result.
 */
package com.valrenex.tokknox.messaging;

import android.content.Context;
import android.content.Intent;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class MessagingModule {

    public static Intent createHomeActivityIntent(Context context) {
        Intent retval = null;
        String clazzName =
                context.getString(R.string.appconfig_messaging_conversations_list_activity_class);
        try {
            retval = new Intent(context, Class.forName(clazzName));
        }
        catch (ClassNotFoundException e) {
            TokKnoxLog.e(
                    "MessagingModule",
                    "Class %s specified in config \"appconfig_messaging_conversations_list_activity_class\" not found!",
                    clazzName);
        }

        return retval;
    }
}
