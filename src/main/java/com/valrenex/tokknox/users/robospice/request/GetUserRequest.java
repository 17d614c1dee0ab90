/*
 * Fetches one user's details from the getUserInfo endpoint, looked up either by user id or by
 * email through two factory methods. The form always asks the server not to return the picture. On
 * success, when the reply has a last-modified time that UserHistory reports as updated, the cached
 * avatar for the returned user id is removed and the new time is recorded. An unsuccessful API
 * result throws TokKnoxApiException.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.robospice.model.UserResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.joda.time.DateTime;

public class GetUserRequest extends TokKnoxApiRequest<User> {

    private static final String API_NAME = "getUserInfo";

    private static final String TAG = "GetUserRequest";

    private Context context;
    private String userId;
    private String email;

    /**
     * Private so that instances come only from the factories below, each of which sets exactly one
     * of userId and email and leaves the other null.
     */
    private GetUserRequest(Context context, String userId, String email) {
        super(User.class);

        this.context = context.getApplicationContext();
        this.userId = userId;
        this.email = email;
    }

    public static GetUserRequest byUserId(@NonNull Context context, @NonNull String userId) {
        return new GetUserRequest(context, userId, null);
    }

    public static GetUserRequest byEmail(@NonNull Context context, @NonNull String email) {
        return new GetUserRequest(context, null, email);
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // returnPicture is always sent as false, so the reply carries user data without the
        // picture.
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("returnPicture", "false");
        // userId takes precedence over email; the factories never set both, and with neither set
        // only returnPicture would be posted.
        if (this.userId != null) {
            formBuilder.add("userId", this.userId);
        } else if (this.email != null) {
            formBuilder.add("email", this.email);
        }
        builder.url(serverBaseUrl + API_NAME)
                .post(formBuilder.build());
    }

    @Override
    public User loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        UserResponse result = getGson().fromJson(response.body().charStream(), UserResponse.class);

        if (result.isSucceeded()) {
            //Checks and removes cached avatar if necessary
            DateTime lastModified = result.getLastModified();
            // A reply without a last-modified time leaves the history untouched and keeps the
            // cached avatar.
            if(lastModified != null) {

                UserHistory history = UserHistory.getInstance(context);
                // The id comes from the response rather than the request, so lookups made by email
                // can also refresh the avatar cache, which is keyed by user id.
                String uid = result.getUserId();
                if (history.hasUpdated(uid, lastModified)) {
                    ThumbnailUtils.removeUserAvatarCache(context, uid);
                    TokKnoxLog.i(TAG, "User with ID %s has new last modified time set to %s. Removed his cached avatar.", uid, lastModified);
                    history.update(uid, lastModified);
                }
            }
            // UserResponse is returned directly as the User, since the method's return type
            // requires it to be one.
            return result;
        } else {
            // Both lookup keys are logged because only one of them is non-null for a given
            // request.
            TokKnoxLog.e(TAG, "Failed to get info of user with ID %s or email %s! Error code: %d, error message: %s", this.userId, this.email, result.errorCode, result.errorMessage);
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
    }
}
