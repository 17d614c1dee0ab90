/*
 * Posts the five status flags of one message to the server and returns the parsed reply. Only
 * Builder can create the request: its setters fill a Parameters object, and build passes that
 * object to the private constructor. buildRequest turns those fields into form values, and
 * loadDataFromNetwork sends the request once.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Update attributes of a single message.
 *
 */
public class UpdateMessageStatusRequest extends TokKnoxApiRequest<ApiResponse> {

    /**
     * This is the same instance the Builder holds, not a copy, so setter calls made on the Builder
     * after build also change what this request posts.
     */
    private final Parameters params;

    private UpdateMessageStatusRequest(@NonNull Session session, @NonNull Parameters params) {
        super(ApiResponse.class, session);
        this.params = params;
    }

    @Override
    protected void buildRequest(Request.Builder reqBuilder) {
        // All five flags are always sent, and any flag the builder never set goes out as "false".
        // Example: new Builder(session, "m7").read(true).build() posts isRead=true and the other
        // four flags as false.
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("messageId", this.params.messageId)
                .add("isDownloaded", String.valueOf(this.params.downloaded))
                .add("isForwarded", String.valueOf(this.params.forwarded))
                .add("isLiked", String.valueOf(this.params.liked))
                .add("isRead", String.valueOf(this.params.read))
                .add("isReplied", String.valueOf(this.params.replied));

        reqBuilder.url(this.serverBaseUrl + "updateMessageStatus").post(formBuilder.build());
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // The reply is returned as parsed, without checking isSucceeded, so callers must inspect
        // it themselves.
        Response resp = executeRequest();
        return getGson().fromJson(resp.body().charStream(), ApiResponse.class);
    }

    /**
     * All available parameters.
     */
    private static class Parameters {

        /**
         * The ID of the message to update its attributes.
         */
        public String messageId;

        /**
         * Indicate whether this message has been downloaded.
         */
        public boolean downloaded;

        /**
         * Indicate whether this message has been forwarded.
         */
        public boolean forwarded;

        /**
         * Indicate whether this message has been liked.
         */
        public boolean liked;

        /**
         * Indicate whether this message has been read.
         */
        public boolean read;

        /**
         * Indicate whether this message has been replied.
         */
        public boolean replied;

        public Parameters() {}

    }

    public static class Builder {

        private final Parameters params;
        private final Session session;

        /**
         * Only messageId is needed up front; every flag starts at the boolean default of false
         * until a setter changes it.
         */
        public Builder(@NonNull Session session, @NonNull String messageId) {
            this.params = new Parameters();
            this.session = session;
            this.params.messageId = messageId;
        }

        @NonNull
        public Builder downloaded(boolean downloaded) {
            this.params.downloaded = downloaded;
            return this;
        }

        @NonNull
        public Builder forwarded(boolean forwarded) {
            this.params.forwarded = forwarded;
            return this;
        }

        @NonNull
        public Builder liked(boolean liked) {
            this.params.liked = liked;
            return this;
        }

        @NonNull
        public Builder read(boolean read) {
            this.params.read = read;
            return this;
        }

        @NonNull
        public Builder replied(boolean replied) {
            this.params.replied = replied;
            return this;
        }

        @NonNull
        public UpdateMessageStatusRequest build() {
            return new UpdateMessageStatusRequest(this.session, this.params);
        }

    }

}
