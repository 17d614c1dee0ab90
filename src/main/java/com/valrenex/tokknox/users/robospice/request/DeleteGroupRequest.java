/*
 * Posts a group ID to deleteGroup within the given session and returns the server's status
 * response.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class DeleteGroupRequest extends TokKnoxApiRequest<ApiResponse> {

	private static final String API_NAME = "deleteGroup";
	
	private final String groupId;
	
	
	public DeleteGroupRequest(@NonNull Session session, @NonNull String groupId) {
		super(ApiResponse.class, session);
		this.groupId = groupId;
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		RequestBody body =new FormEncodingBuilder()
				.add("groupId", groupId)
				.build();
				
		builder.url(serverBaseUrl + API_NAME).post(body);
	}

	@Override
	public ApiResponse loadDataFromNetwork() throws Exception {
		com.squareup.okhttp.Response response = executeRequest();
		// The success flag is not checked here, so the caller must read the returned ApiResponse
		// to tell whether the delete worked.
		return getGson().fromJson(response.body().charStream(), ApiResponse.class);
	}

}
