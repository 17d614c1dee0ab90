/*
 * Sends new attachment file info for several messages, one form post per entry, and returns the
 * IDs the server accepted. Callers first queue entries with add, which keeps three parallel lists.
 * loadDataFromNetwork then steps curIndex once per attempt, and buildRequest reads whichever entry
 * curIndex points at, so that index is state the two methods share.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.model.NeverRetryPolicy;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.LinkedList;
import java.util.List;

/**
 * Update the updatable attached file information of one or more messages.
 * 
 * 
 */
public class UpdateMessageAttachmentInfoRequest extends
		TokKnoxApiRequest<StringSet> {

	private static final String API_NAME = "updateMessageFileInfo";

	private static final String TAG = "UpdMsgAttInfoReq";

	/**
	 * The ID of the message to update the attachment info.
	 */
	private List<String> msgIds = new LinkedList<String>();

	/**
	 * The type of the part of the message to update the file info.
	 */
	private List<String> types = new LinkedList<String>();

	/**
	 * The new attachment file info.
	 */
	private List<Attachment.Info> infos = new LinkedList<Attachment.Info>();

	/**
	 * Index of the entry being posted. It starts at 0 and only grows, and it is advanced after
	 * every attempt, whether that attempt succeeded or not.
	 */
	private int curIndex;

	public UpdateMessageAttachmentInfoRequest() {
		super(StringSet.class);
	}

	/**
	 * Rejects nulls before touching any list, so the three lists always stay the same length.
	 * Returns this so calls can be chained.
	 */
	public UpdateMessageAttachmentInfoRequest add(String msgId, String type,
			Attachment.Info info) {
		if (msgId == null) {
			throw new IllegalArgumentException(
					"Must supply the ID of the message");
		}
		if (type == null) {
			throw new IllegalArgumentException(
					"Must supply the type of the attachment");
		}
		if (info == null) {
			throw new IllegalArgumentException("Must supply the new info");
		}
		this.msgIds.add(msgId);
		this.types.add(type);
		this.infos.add(info);
		return this;
	}

	@Override
	protected void buildRequest(Request.Builder reqBuilder) {
		// The info object goes out as JSON text inside one form field rather than as separate
		// fields.
		RequestBody body = new FormEncodingBuilder()
				.add("messageId", msgIds.get(this.curIndex))
				.add("messagePart", types.get(this.curIndex))
				.add("fileInfo",
						getGson().toJson(infos.get(curIndex))).build();

		reqBuilder.url(serverBaseUrl + API_NAME).post(body);
	}

	@Override
	public StringSet loadDataFromNetwork() throws Exception {
		setRetryPolicy(new NeverRetryPolicy());
		StringSet successfulList = new StringSet();
		// Example: after add(m1, ...) and add(m2, ...), posts go out for m1 and then m2. If only
		// m2 fails, the result holds just m1.
		for (int i = 0, cnt = msgIds.size(); i < cnt; i++) {
			try {
				Response resp = executeRequest();
				ApiResponse apiResp = getGson().fromJson(resp.body().charStream(),
						ApiResponse.class);
				if (apiResp.isSucceeded()) {
					successfulList.add(msgIds.get(curIndex));
				} else {
					TokKnoxLog.e(
							TAG,
							"Failed to update attachment file info of message with ID %s! Error code: %d, error message: %s",
							msgIds.get(curIndex), apiResp.errorCode,
							apiResp.errorMessage);
				}
			} catch (Exception ex) {
				// A thrown failure is only printed. That ID is left out of the result and the loop
				// moves on to the next entry.
				ex.printStackTrace();
			} finally {
				this.curIndex++;
			}
		}
		return successfulList;
	}

}
