/*
 * Creates and reads intents that point at a group, putting the group id in a URI whose host is the
 * app's package name and whose path is groups/<groupId>. createUri builds that URI, the two create
 * methods wrap it in VIEW or EDIT intents, and getGroupId reads the id back after validate checks
 * the URI's shape.
 */
package com.valrenex.tokknox.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IntentBuilder {
    public static final String EXTRA_HIDE_MESSAGE_OPTION = "ContactIntentExtras.hideMsgOption";

    private static final String GROUP_INFO_URI_FORMAT = "firsttouch://%s/%s/%s";
    private static final String GROUP_INFO_URI_SEGMENT_0 = "groups";
    private final Context context;

    public IntentBuilder(@NonNull Context context) {
        // Keeps the application context rather than the caller's context, so the builder holds no
        // activity; only its package name is used.
        this.context = context.getApplicationContext();
    }

    @NonNull
    public Uri createUri(@NonNull String groupId) {
        return Uri.parse(
                String.format(GROUP_INFO_URI_FORMAT, context.getPackageName(), GROUP_INFO_URI_SEGMENT_0, groupId));
    }

    @NonNull
    public Intent createGroupInfoIntent(@NonNull String groupId) {
        return new Intent(Intent.ACTION_VIEW, createUri(groupId));
    }

    @NonNull
    public Intent createEditGroupIntent(@NonNull String groupId) {
        return new Intent(Intent.ACTION_EDIT, createUri(groupId));
    }

    @Nullable
    public String getGroupId(@NonNull Intent intent) {
        String groupId = null;

        if (validate(intent)) {
            List<String> segments = intent.getData().getPathSegments();
            String detailType = segments.get(0);

            if (GROUP_INFO_URI_SEGMENT_0.equals(detailType)) {
                // A blank second segment yields null even though the URI passed validation.
                groupId = StringUtils.isNotBlank(segments.get(1)) ? segments.get(1) : null;
            }
        }

        return groupId;
    }

    /**
     * A URI passes only with the custom scheme, a host equal to this package name and exactly two
     * path segments. This lets getGroupId read segments 0 and 1 without bounds checks.
     */
    private boolean validate(Intent intent) {
        boolean valid = false;

        Uri uri = intent.getData();

        if (uri != null) {
            String scheme = uri.getScheme();

            if ("firsttouch".equals(scheme)) {
                String host = uri.getHost();

                if (context.getPackageName().equals(host)) {
                    List<String> segments = uri.getPathSegments();

                    if (segments != null && 2 == segments.size()) {
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }
}
