package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;
import java.util.Set;

/**
 * Update the read status of a group of messages.
 * 
 * 
 */
public class UpdateReadStatusRequest extends TokKnoxApiRequest<StringSet> {

	private final static String API_NAME = "updateMessageStatus";

	private static final String TAG = "UpdateReadStatusReq";

	/**
	 * The set of message IDs.
	 */
	private StringSet ids;

	/**
	 * The ID of the message to update status.
	 */
	private String msgId;

	/**
	 * The read status to update.
	 */
	private boolean read;

	/**
	 * Create a new request with the given set of message ids and read to
	 * update them.
	 * 
	 * @param ids
	 *            A Set containing IDs of messages to update read status.
	 * @param read
	 *            True to mark these messages as read, false to mark them as
	 *            unread.
	 */
	public UpdateReadStatusRequest(@NonNull Set<String> ids, boolean read) {
		super(StringSet.class);
		// An empty set is rejected here. A null set throws NullPointerException on size().
		if (ids.size() == 0) {
			throw new IllegalArgumentException(
					"Must supply the list of message IDs");
		}
		// The set is copied, so the caller's set is never changed by the removal of failed IDs
		// below.
		this.ids = new StringSet(ids);
		this.read = read;
	}

	@Override
	public StringSet loadDataFromNetwork() throws Exception {
		LinkedList<String> errorIds = null;
		for (String id : ids) {
			// buildRequest reads msgId, so it must be set before each executeRequest call.
			this.msgId = id;
			try {
				Response resp = executeRequest();
				ApiResponse apiResult = GsonFactory.obtain().fromJson(
						resp.body().charStream(), ApiResponse.class);
				if (!apiResult.isSucceeded()) {
					TokKnoxLog.e(
							TAG,
							"Failed to mark read status of the message with ID %s to %s! Error code: %d, error message: %s",
							id, this.read, apiResult.errorCode,
							apiResult.errorMessage);
					if (errorIds == null) {
						errorIds = new LinkedList<>();
					}
					errorIds.add(id);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				TokKnoxLog.e(
						TAG,
						"Failed to mark read status of the message with ID %s to %s!",
						id, this.read);
				if (errorIds == null) {
					errorIds = new LinkedList<>();
				}
				errorIds.add(id);
			}
		}
		// What is returned is only the IDs whose update succeeded. A server rejection and a thrown
		// exception both count as failures.
		if (errorIds != null) {
			this.ids.removeAll(errorIds);
		}
		return this.ids;
	}

	@Override
	protected void buildRequest(Request.Builder reqBuilder) {
		RequestBody body = new FormEncodingBuilder().add("messageId", msgId)
				.add("isRead", this.read ? "true" : "false").build();
		reqBuilder.url(serverBaseUrl + API_NAME).post(body);
	}

}
