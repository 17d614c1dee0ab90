/*
 * Fetches all groups in the current session from listAllGroup with an empty POST body. An error
 * response is logged and thrown as a TokKnoxApiException. On success, each group whose
 * last-modified time differs from the one in UserHistory has its cached avatar removed. All
 * changed groups are then written to the history in one batch update. A reply with no groups list
 * gives an empty GroupsList.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.GroupsListResponse;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class GetGroupsRequest extends TokKnoxApiRequest<GroupsList> {

	private static final String TAG = "GetGroupsReq";
	private static final String API_NAME = "listAllGroup";
	
	private Context context;
	
	
	public GetGroupsRequest(@NonNull Context context, @NonNull Session session) {
		super(GroupsList.class, session);
		this.context = context.getApplicationContext();
	}
	
	@Override
	protected void buildRequest(Request.Builder builder) {
		// The API takes no parameters, but the request must still be a POST, so it sends a
		// zero-length body.
		RequestBody body = RequestBody.create(null, new byte[0]);
		
		builder.url(serverBaseUrl + API_NAME).post(body);
	}

	@Override
	public GroupsList loadDataFromNetwork() throws Exception {
		GroupsList result;
		
		Response response = executeRequest();
		GroupsListResponse body = 
				getGson().fromJson(response.body().charStream(), GroupsListResponse.class);
		if (!body.isSucceeded()) {
			TokKnoxLog.e(TAG, "Failed to query all groups! Error code: %d, error message: %s", body.errorCode, body.errorMessage);
			
			throw new TokKnoxApiException(API_NAME, body.errorCode, 
					body.errorMessage);
		}
		
		if (body.groups != null) {
			if (body.groups.size() > 0) {
				UserHistory history = UserHistory.getInstance(context);
				// Created only when the first changed group is found, so a reply with no changes
				// allocates nothing and skips the history write.
				LinkedList<String> ids = null;
				LinkedList<DateTime> time = null;
				
				for (Group g : body.groups) {
					DateTime lastModified = g.getLastModified();
					String groupId = g.getId();
					
					// Groups without a last-modified time are never compared, so their avatar
					// cache stays.
					if (lastModified != null) {
						if (history.hasUpdated(groupId, lastModified)) {
							// group changed: drop its cached avatar
							ThumbnailUtils.removeGroupAvatarCache(context, groupId);
							TokKnoxLog.i(TAG, "Group with ID %s has new last modified time set " +
									"to %s. Removed his cached avatar.", groupId, lastModified);
							
							if (ids == null) {
								ids = new LinkedList<String>();
								time = new LinkedList<DateTime>();
							}
							ids.add(groupId);
							// ids and time grow together, so the same index pairs a group with its
							// new time, as the batch update expects.
							time.add(lastModified);
						}
					}
				}
				
				// batch update of the changed groups
				if (ids != null)
					history.update(ids, time);
			}
			
			result = body.groups;
		} else {
			TokKnoxLog.w(TAG, "Missing 'groups' attribute in %s response!", API_NAME);
			// A missing list is logged as a warning and returned as an empty list, not thrown, so
			// callers get an empty result instead of a failure.
			result = new GroupsList(0);
		}
		
		return result;
	}

}
