/*
 * Loads the user list from the queryOrgUsers endpoint with an empty POST body and returns it. For
 * each user whose last-modified time UserHistory reports as updated, the cached avatar is removed
 * and the id and time are collected. All collected pairs are then written back to the history in
 * one batch call after the loop. A successful reply without a users attribute is logged and yields
 * an empty list rather than an error. An unsuccessful API result throws TokKnoxApiException.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.model.UsersListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class GetOrgUsersRequest extends TokKnoxApiRequest<UsersList> {

    private static final String API_NAME = "queryOrgUsers";

    private static final String TAG = "UserApi";

    private final Context context;

    public GetOrgUsersRequest(@NonNull Context context) {
        super(UsersList.class);
        // Get the app context
        this.context = context.getApplicationContext();
    }

    /**
     * Passes an explicit Session to the base class; the other constructor leaves the session to
     * the base class's default.
     */
    public GetOrgUsersRequest(@NonNull Context context, @NonNull Session session) {
        super(UsersList.class, session);
        // Get the app context
        this.context = context.getApplicationContext();
    }

    /**
     * @see TokKnoxApiRequest#buildRequest(com.squareup.okhttp.Request.Builder)
     */
    @Override
    protected void buildRequest(Request.Builder builder) {
        // The endpoint needs no parameters, so the POST carries a zero-length body with no media
        // type.
        builder.url(this.serverBaseUrl + API_NAME).post(RequestBody.create(null, new byte[0]));
    }

    /**
     * @see com.octo.android.robospice.request.SpiceRequest#loadDataFromNetwork()
     */
    @Override
    public UsersList loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        /* Gson.fromJson will throw JsonSyntaxException if the returned json
         * is not compatible with UsersListResponse.
         */
        UsersListResponse result = getGson().fromJson(response.body().charStream(), UsersListResponse.class);

        if (result.isSucceeded()) {
            UsersList users;
            // A missing users attribute is still treated as success; see the else branch, which
            // returns an empty list.
            if(result.users != null) {
                //Removes cached avatars if necessary
                if(result.users.size() > 0) {
                    UserHistory history = UserHistory.getInstance(this.context);
                    // Both lists are created only when the first changed user is found, so when
                    // nothing changed there is no allocation and no history write.
                    LinkedList<String> ids = null;
                    LinkedList<DateTime> time = null;
                    for (User u : result.users) {
                        DateTime lastModified = u.getLastModified();
                        String userId = u.getUserId();
                        // Users without a last-modified time are skipped: no history comparison is
                        // made and their cached avatar is kept.
                        if (lastModified != null) {
                            if (history.hasUpdated(userId, lastModified)) {
                                //Removes the cached thumbnails of this user
                                ThumbnailUtils.removeUserAvatarCache(context, userId);
                                TokKnoxLog.i(TAG, "User with ID %s has new last modified time set to %s. Removed his cached avatar.", userId, lastModified);
                                if (ids == null) {
                                    ids = new LinkedList<>();
                                    time = new LinkedList<>();
                                }
                                // The two lists grow in step, so entry i of each belongs to the
                                // same user, e.g. if users A and C changed, ids is [A, C] and time
                                // is [tA, tC].
                                ids.add(userId);
                                time.add(lastModified);
                            }
                        }
                    }
                    if(ids != null) {
                        // One batch update after the loop, rather than one write per changed user.
                        history.update(ids, time);
                    }
                }
                users = result.users;
            } else {
                TokKnoxLog.w(TAG, "Missing 'users' attribute in query org users response!");
                users = new UsersList(0);
            }
            return users;
        } else {
            TokKnoxLog.e(TAG, "Failed to query org users! Error code: %d, error message: %s", result.errorCode, result.errorMessage);
            // The server's code and message are passed on so callers can tell API failures from
            // network errors.
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        }
    }

}
