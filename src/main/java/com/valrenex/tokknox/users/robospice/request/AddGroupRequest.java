/*
 * Creates a group with two calls made one after the other inside a single loadDataFromNetwork. The
 * first call posts the name, type, members and optional description to addGroup and reads back the
 * new ID. The second posts that ID to getGroupInfo and returns the full group. buildRequest reads
 * currentApi to choose the URL and form fields, so that field must be set before each
 * executeRequest.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.model.NeverRetryPolicy;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Locale;
import java.util.Set;

public class AddGroupRequest extends TokKnoxApiRequest<Group> {

	private static final String TAG = "AddGroupReq";
	private static final String CREATE_API_NAME = "addGroup";
	private static final String GET_API_NAME = "getGroupInfo";
	
	private String name;
	private String type;
	private Set<String> memberIds;
	private String description;	// optional
	private String newGroupId;	// returned by addGroup api
	/**
	 * Set by loadDataFromNetwork to CREATE_API_NAME or GET_API_NAME just before each
	 * executeRequest, which calls buildRequest.
	 */
	private String currentApi;
	
	
	public AddGroupRequest(@NonNull String name, @NonNull String type, 
			@NonNull Set<String> memberIds) {
		this(name, null, type, memberIds);
	}
	
	public AddGroupRequest(@NonNull String name, String description, @NonNull String type, 
			@NonNull Set<String> memberIds) {
		super(Group.class);
		
		// An empty set fails here, before any request exists.
		if (memberIds.isEmpty())
			throw new IllegalArgumentException("Must supply at least one member ID");
		
		this.name = name;
		this.description = description;	// can be null
		this.type = type;
		this.memberIds = new StringSet(memberIds);
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		if (CREATE_API_NAME.equals(currentApi)) {
			// The members go out as a JSON array; for example the set {"a", "b"} becomes
			// ["a","b"], in the set's iteration order.
			formBuilder.add("displayName", name)
					   .add("type", type)
					   .add("userIds", getGson().toJson(memberIds))
					   // placeholder value for the profile picture
					   .add("profilePicture", "__NO_GROUP_PROFILE_PICTURE__");
			if (description != null)			
				formBuilder.add("description", description);
		} else {
			// Any API other than addGroup takes this branch; it needs newGroupId, which is only
			// known after the add call succeeds.
			formBuilder.add("groupId", newGroupId)
					   .add("returnPicture", "false");
		}
		
		builder.url(serverBaseUrl + currentApi)
			   .post(formBuilder.build());
	}

	@Override
	public Group loadDataFromNetwork() throws Exception {
		Response response;
		
		currentApi = CREATE_API_NAME;
		response = executeRequest();
		
		AddGroupResponse addResult = 
				getGson().fromJson(response.body().charStream(), AddGroupResponse.class);
		if (!addResult.isSucceeded()) {
			TokKnoxLog.e(TAG, "Failed to add new group (name: %s, type: %s)! Error code: %d, error " +
					"message: %s", name, type, addResult.errorCode, addResult.errorMessage);
			
			// Thrown before newGroupId is set, so a failed add never reaches the second call.
			throw new TokKnoxApiException(currentApi, addResult.errorCode, addResult.errorMessage);
		}
		newGroupId = addResult.groupId;
		
		// From here on, a failure does not rerun loadDataFromNetwork, which would start again at
		// addGroup and add the same group a second time.
		setRetryPolicy(new NeverRetryPolicy());	// no retries for the follow-up request
		
		currentApi = GET_API_NAME;
		response = executeRequest();
		
		GetGroupApiResponse getResult = 
				GsonFactory.obtain().fromJson(response.body().charStream(), GetGroupApiResponse.class);
		// A failure here throws although the group was already created on the server.
		if (!getResult.isSucceeded())
			throw new TokKnoxApiException(currentApi, getResult.errorCode, getResult.errorMessage);
		
		return getResult;
	}

	
	
	private static class AddGroupResponse extends ApiResponse {
		public String groupId;
	}
	
	/**
	 * Parses the group fields and the status fields in one step, so the successful object is
	 * itself the returned Group.
	 */
	private static class GetGroupApiResponse extends Group {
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
