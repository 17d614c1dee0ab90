/*
 * Fetches one group's info without its picture from getGroupInfo and returns the parsed group. A
 * response that is not "OK" is logged and thrown as a TokKnoxApiException. On success, when the
 * server gives a last-modified time newer than the one stored in UserHistory, the group's cached
 * avatar is dropped and the stored time is updated.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.utils.UserHistory;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.joda.time.DateTime;

public class GetGroupRequest extends TokKnoxApiRequest<Group> {

	private static final String TAG = "GetGroupReq";
	private static final String API_NAME = "getGroupInfo";
	
	private Context context;
	private String groupId;
	
	
	public GetGroupRequest(@NonNull Context context, @NonNull String groupId) {
		super(Group.class);
		this.context = context.getApplicationContext();
		this.groupId = groupId;
	}
	
	@Override
	protected void buildRequest(Request.Builder builder) {
		RequestBody body = new FormEncodingBuilder()
				.add("groupId", groupId)
				.add("returnPicture", "false")
				.build();
				
		// The form asks for no picture, so only the group's data comes back.
		builder.url(serverBaseUrl + API_NAME).post(body);
	}

	@Override
	public Group loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		GroupApiResponse result = getGson().fromJson(response.body().charStream(), 
				GroupApiResponse.class);
		if (!result.isSucceeded()) {
			TokKnoxLog.e(TAG, "Failed to get info of group with ID %s! Error code: %d, error " +
					"message: %s", groupId, result.errorCode, result.errorMessage);
			
			// The error message travels inside this exception; SpiceUsersSource compares it with
			// "Group not found" to report a missing group.
			throw new TokKnoxApiException(API_NAME, result.errorCode, 
					result.errorMessage);
		}
		
		DateTime lastModified = result.getLastModified();
		// A group without a last-modified time is returned with its avatar cache and history left
		// unchanged.
		if (lastModified != null) {
			UserHistory history = UserHistory.getInstance(context);
			if (history.hasUpdated(groupId, lastModified)) {
				// group changed: drop its cached avatar
				ThumbnailUtils.removeGroupAvatarCache(context, groupId);
				TokKnoxLog.i(TAG, "Group with ID %s has new last modified time set to %s. Removed " +
						"his cached avatar.", groupId, lastModified);
				// The stored time is updated only after the avatar is removed, so a later response
				// with the same time does not remove it again.
				history.update(groupId, lastModified);
			}
		}
		// The returned object is the GroupApiResponse itself, with its status fields still set.
		return result;
	}

	
	
	public class GroupApiResponse extends Group {
		public String result;
		public int errorCode;
		public String errorMessage;
		
		public boolean isSucceeded() {
			return "OK".equals(result);
		}
		
		@Override
		public String toString() {
			return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", 
					result, errorCode, errorMessage);
		}
	}
	
}
