/*
 * Posts a JSON array of user IDs to clearNewUserStatus and returns, as a StringSet, the IDs that
 * the server lists in its reply. Each constructor sets only one of the two ID fields, and
 * buildRequest uses whichever is set. A failed call or a reply without a users list yields an
 * empty set instead of an exception.
 */
package com.valrenex.tokknox.users.robospice.request;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;
import java.util.Set;

public class ClearUserNewStatusRequest extends TokKnoxApiRequest<StringSet> {

	private static final String TAG = "ClearUserNewStatusReq";
	private static final String API_NAME = "clearNewUserStatus";
	
	private Set<String> userIds;
	/**
	 * Set only by the single-ID constructor; when it is non-null, buildRequest ignores userIds.
	 */
	private String theOnlyUserId;
	
	
	public ClearUserNewStatusRequest(String userId) {
		super(StringSet.class);
		
		if (userId == null)
			throw new IllegalArgumentException("Must supply the ID of the user");
		
		theOnlyUserId = userId;
	}
	
	public ClearUserNewStatusRequest(Set<String> userIds) {
		super(StringSet.class);
		
		if (userIds == null || userIds.size() == 0)
			throw new IllegalArgumentException("Must supply at least one ID");
		
		this.userIds = userIds;
	}
	
	@Override
	protected void buildRequest(Request.Builder builder) {
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		
		// For example, the ID u1 becomes the string ["u1"], the same shape Gson gives a set.
		String idListStr = theOnlyUserId != null ? 
				// single ID wrapped as a JSON array
				String.format("[\"%s\"]", theOnlyUserId) :
				getGson().toJson(userIds);
		
		RequestBody body = formBuilder.add("userIds", idListStr)
				.build();
		
		builder.url(serverBaseUrl + API_NAME).post(body);
	}

	@Override
	public StringSet loadDataFromNetwork() throws Exception {
		StringSet result;
		Response response = executeRequest();
		
		ClearUserNewStatusResponse body = getGson().fromJson(response.body().charStream(), 
				ClearUserNewStatusResponse.class);
		
		// A succeeding reply without users is handled the same way as a failure, so an empty
		// result can mean either.
		if (body.isSucceeded() && body.users != null) {
			result = new StringSet(body.users);
		} else {
			TokKnoxLog.e(TAG, "Failed to clear new status of users! Error code: %d, error message: %s",
					body.errorCode, body.errorMessage);
			result = new StringSet();
		}
		
		return result;
	}

	
	
	private static class ClearUserNewStatusResponse extends ApiResponse {
		public List<String> users;
	}
	
}
