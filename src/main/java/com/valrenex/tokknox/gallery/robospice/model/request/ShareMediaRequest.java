/*
 * Shares media to a video group by turning each thumbnail and media pair into one message. The
 * constructor checks the shape of the list, loadDataFromNetwork walks it two items at a time, and
 * shareMedia makes three POSTs per pair: create the message, attach the thumbnail, then attach the
 * media with the final flag set. A failure reported in the server's JSON reply is logged and drops
 * that pair's message ID, while an unsuccessful HTTP status throws an IOException that ends the
 * whole load. Every request gets cookie and User-Agent headers from decorateRequest, using the
 * session, serverBaseUrl and userAgent from the base request. The returned StringSet holds the IDs
 * of messages whose three steps all succeeded.
 */
package com.valrenex.tokknox.gallery.robospice.model.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareMediaRequest extends TokKnoxApiRequest<StringSet> {

    private static final String TAG = "ShareImagesReq";

    private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";
    private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";

    private String videoGroupId;
    /**
     * Alternating list where even indexes hold thumbnails and odd indexes hold the image or video
     * that follows each one; the reference is stored as passed in.
     */
    private List<Attachment> items;

    public ShareMediaRequest(String videoGroupId, List<Attachment> items) {
        super(StringSet.class);

        if (videoGroupId == null)
            throw new IllegalArgumentException("Must supply the ID of the video group");

        if (items == null || items.size() == 0)
            throw new IllegalArgumentException("Must supply at least one pair of thumbnail and image to share");

        // An odd count would leave a thumbnail without its media: with 3 items, 0 and 1 pair up
        // and index 2 has no partner.
        if (1 == items.size() % 2)
            throw new IllegalArgumentException("Items must come in pairs: first thumbnail, second image");

        int numItems = items.size();
        // Only even positions are checked as thumbnails and only odd positions as image or video,
        // ignoring case; a wrong media type throws UnsupportedOperationException rather than
        // IllegalArgumentException.
        for (int i = 0; i < numItems; i += 2) {
            if (!StringUtils.equalsIgnoreCase("thumbnail", items.get(i).getType())) {
                throw new IllegalArgumentException(String.format("Expect a %s type attachment at position %d",
                        "thumbnail", i));
            }
            String mediaType = items.get(i + 1).getType();
            if (!StringUtils.equalsIgnoreCase("image", mediaType)
                    && !StringUtils.equalsIgnoreCase("video", mediaType)) {
                throw new UnsupportedOperationException("Not yet implemented support of media type " + mediaType);
            }
        }

        // Fields are set only after every check has passed.
        this.videoGroupId = videoGroupId;
        this.items = items;
    }

    @Override
    public StringSet loadDataFromNetwork() throws Exception {

        int numItems = items.size();
        StringSet result = new StringSet();
        // Steps by two, so pair k is items 2k and 2k+1. A null ID means the server refused one
        // step, and that pair is left out: 4 items whose second pair fails give a one-element set.
        for (int i = 0; i < numItems; i += 2) {
            String newMsgId = shareMedia(items.get(i), items.get(i + 1));
            if (newMsgId != null)
                result.add(newMsgId);
        }

        return result;
    }

    private String shareMedia(Attachment thumbnail, Attachment item) throws Exception {
        RequestBody formBody;

        // finalRequest is "0" because attachments still follow; only the media upload in
        // createMultipartRequest sends "1".
        formBody = new FormEncodingBuilder()
                .add("receiverGid", videoGroupId)
                .add("finalRequest", "0")
                .build();

        Request.Builder builder = decorateRequest(
                new Request.Builder()
                        .url(serverBaseUrl + SEND_TO_GROUP_API_NAME)
                        .post(formBody));

        OkHttpClient client = getOkHttpClient();

        Request request = builder.build();

        Response response = client.newCall(request).execute();
        // The body is closed before throwing so the connection can be released; the Response
        // object itself is formatted into the message in place of a bare status code.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                    request.method(), response, request.urlString()));
        }

        Gson gson = getGson();

        // The JSON body is read as a stream; isSucceeded, errorCode and errorMessage are inherited
        // from ApiResponse, and messageId is the only field added here.
        NewMessageApiResponse result = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
        String msgId;

        if (!result.isSucceeded()) {
            TokKnoxLog.e(TAG,
                    "Failed to create new message to video group with ID %s, error code: %d, error message: %s",
                    videoGroupId, result.errorCode, result.errorMessage);
            msgId = null;
        } else {
            msgId = result.messageId;
            // The thumbnail goes first, tied to the new message by msgId, with finalRequest false.
            request = createMultipartRequest(thumbnail.getInfo(), msgId, thumbnail.getType(), false);
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                        request.method(), response, request.urlString()));
            }

            NewMessageApiResponse thumbnailResult = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
            if (!thumbnailResult.isSucceeded()) {
                TokKnoxLog.e(TAG,
                        "Failed to create new thumbnail attachment to message with ID %s, error code: %d, error message: %s",
                        msgId, thumbnailResult.errorCode, thumbnailResult.errorMessage);
                msgId = null;
            } else {
                // The media upload is the last of the three steps, so finalRequest is true here.
                request = createMultipartRequest(item.getInfo(), msgId, item.getType(), true);
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s",
                            request.method(), response, request.urlString()));
                }

                NewMessageApiResponse mediaResult = gson.fromJson(response.body().charStream(), NewMessageApiResponse.class);
                if (!mediaResult.isSucceeded()) {
                    TokKnoxLog.e(TAG,
                            "Failed to create new thumbnail attachment to message with ID %s, error code: %d, error message: %s",
                            msgId, mediaResult.errorCode, mediaResult.errorMessage);
                    msgId = null;
                }
            }
        }

        return msgId;
    }

    /**
     * Shared by the form POST and both multipart uploads. A missing cookie string only logs a
     * warning, and the request is still sent without a Cookie header.
     */
    private Request.Builder decorateRequest(Request.Builder builder) {
        // Add authentication
        String cookiesStr = session.getAuthenticationParameters();
        if (cookiesStr != null) {
            builder.addHeader("Cookie", cookiesStr);
        } else {
            TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!",
                    session.getUsername());
        }

        // Add User-Agent header
        if (StringUtils.isNotBlank(userAgent)) {
            // header() replaces any earlier User-Agent value, whereas Cookie above is appended
            // with addHeader.
            builder.header("User-Agent", userAgent);
        }

        return builder;
    }

    /**
     * Builds a multipart form with messageId, messageType, finalRequest as "1" or "0" and
     * fileFormat, then adds width, height and duration only when they are positive or non-blank,
     * and finally the file itself.
     */
    private Request createMultipartRequest(final Attachment.Info info, String msgId, String messageType, boolean finalRequest) {
        MultipartBuilder mpBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
                        RequestBody.create(null, msgId))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
                        RequestBody.create(null, messageType))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
                        RequestBody.create(null, finalRequest ? "1" : "0"))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
                        RequestBody.create(null, info.getFormat()));

        if (info.getWidth() > 0) {
            mpBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"width\""),
                    RequestBody.create(null, String.valueOf(info.getWidth())));
        }

        if (info.getHeight() > 0) {
            mpBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"height\""),
                    RequestBody.create(null, String.valueOf(info.getHeight())));
        }

        if (StringUtils.isNotBlank(info.getDurationString())) {
            mpBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"duration\""),
                    RequestBody.create(null, info.getDurationString()));
        }

        String filePath = info.getFileName();
        // Only the part after the last slash becomes the filename: "/sdcard/a/b.png" gives pos 9
        // and "b.png". A path with no slash, or one ending in a slash, is sent whole.
        int pos = filePath.lastIndexOf('/');
        // The file part is sent with the media type image/png whatever the attachment's type.
        mpBuilder.addPart(
                Headers.of("Content-Disposition",
                        String.format("form-data; name=\"file\"; filename=\"%s\"",
                                -1 != pos && pos < (filePath.length() - 1)
                                        ? filePath.substring(pos + 1)
                                        : filePath)),
                RequestBody.create(MediaType.parse("image/png"), new File(filePath)));

        Request.Builder builder = decorateRequest(
                new Request.Builder()
                        .url(serverBaseUrl + ADD_FILE_ATTACHMENT_API_NAME)
                        .post(mpBuilder.build()));

        return builder.build();
    }

    /**
     * Parses the reply to all three calls; only the create step's messageId is read.
     */
    private static class NewMessageApiResponse extends ApiResponse {

        public String messageId;
    }
}
