/*
 * Pushes a group's new name, description and, optionally, its picture to the updateGroupInfo
 * endpoint. When the server reports success and a picture change was requested, it clears the
 * locally cached group avatar. The avatar URI has three meanings: null leaves the picture alone,
 * Uri.EMPTY asks for removal, and any other URI is read and sent as Base64.
 */
package com.valrenex.tokknox.groups.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.apache.commons.lang3.StringUtils;

public class UpdateGroupRequest extends TokKnoxApiRequest<ApiResponse> {

    private final String groupId;
    private final String name;
    private final String desc;
    private final Uri avatarUri;
    private final Context context;

    public UpdateGroupRequest(@NonNull final Session session,
                              @Nullable final Context context,
                              @NonNull final String groupId,
                              @NonNull final String name,
                              @Nullable final String desc,
                              @Nullable final Uri newAvatar) {
        super(ApiResponse.class, session);
        if (newAvatar != null) {
            final String scheme = newAvatar.getScheme();
            // Only content and file schemes are resolved through a ContentResolver, so only they
            // demand a context. A null URI or any other scheme passes without one, and so does
            // Uri.EMPTY, whose scheme is null.
            if (StringUtils.equalsIgnoreCase(scheme, ContentResolver.SCHEME_CONTENT) ||
                    StringUtils.equalsIgnoreCase(scheme, ContentResolver.SCHEME_FILE)) {
                if (context == null) {
                    throw new IllegalArgumentException("Must supply the context instance to resolve the newAvatar URI");
                }
            }
        }
        this.groupId = groupId;
        this.name = name;
        this.desc = desc;
        this.avatarUri = newAvatar;
        // Keeps the application context so the request holds no reference to a shorter-lived
        // caller such as an Activity.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        final FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("groupId", groupId)
                .add("displayName", name)
                .add("description", StringUtils.isNotBlank(desc)? desc : "{}");

        if (avatarUri != null) {
            if (!Uri.EMPTY.equals(avatarUri)) {
                String base64Avatar = null;
                // Any exception while resolving or encoding the image is printed and swallowed. A
                // null result leaves out the profilePicture field, while name and description
                // still update.
                try {
                    base64Avatar = ImageUtils.getBase64Avatar(context.getContentResolver(), avatarUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (base64Avatar != null) {
                    formBuilder.add("profilePicture", base64Avatar);
                }
            }
            else {
                // An empty URI asks the server to remove the group picture
                formBuilder.add("profilePicture", "__NO_GROUP_PROFILE_PICTURE__");
            }
        }

        builder.url(serverBaseUrl + "updateGroupInfo").post(formBuilder.build());
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        final ApiResponse result = getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
        // The cache is cleared both for a new picture and for a removal request, but not when the
        // server reports failure.
        if (result.isSucceeded()) {
            if (avatarUri != null) {
                ThumbnailUtils.removeGroupAvatarCache(context, groupId);
            }
        }
        return result;
    }
}
