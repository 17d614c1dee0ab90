/*
 * Posts a new alert to an alert group, then uploads its attachments to the created message, one
 * server call per attachment. Builder assembles the list: a text attachment built from the
 * subject, sticky marker and message, an optional text attachment with the sticky URL, then the
 * caller's attachments. loadDataFromNetwork drives the calls and shares currentApi, newMsgId and
 * currentAttachmentIndex with buildRequest. buildRequest reads them to shape each body and, for
 * attachments, to choose the add API by type. When the list holds only the built text attachment,
 * its text goes with the first call and no attachment calls follow. Files flagged for cleanup are
 * deleted after their upload succeeds.
 */
package com.valrenex.firsttouch.alerts.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A SpiceRequest for creating a new alert.
 * If the only {@link Attachment} is a single text attachment, its text is sent
 * along with the alert and only one call to TokKnoxApi is made. Otherwise, with
 * N attachments, N+1 calls will be made. The first 1 will create the original alert.
 * The following N will add the N attachments to the alert. The last such call
 * will have finalRequest set to 1.
 */
public class NewAlertRequest extends TokKnoxApiRequest<Alert> {

    private static final String TAG = "NewAlertRequest";

    private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";

    private static final String ADD_TEXT_ATTACHMENT_API_NAME = "addTextToMessage";

    private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

    private static final String ADD_EVENT_ATTACHMENT_API_NAME = "addEventToMessage";

    /**
     * receiverId is the alert group ID. newMsgId comes from the first call's reply and is sent
     * with each attachment. currentApi selects the branch in buildRequest and the URL path.
     */
    private String receiverId, newMsgId, currentApi;

    private List<Attachment> attachments;

    /**
     * Index of the attachment the next add call uploads; it is a field so buildRequest sees the
     * loop's position.
     */
    private int currentAttachmentIndex;

    /**
     * Set in buildRequest when the first call carries the text inline; loadDataFromNetwork then
     * skips the attachment loop.
     */
    private boolean textSentInline;

    /**
     * Only reachable through Builder, whose list always starts with a text attachment, so the list
     * is never empty.
     */
    private NewAlertRequest(@NonNull String alertGroupId, @NonNull List<Attachment> attachments) {
        super(Alert.class);
        this.receiverId = alertGroupId;
        this.attachments = attachments;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody requestBody;

        if (SEND_TO_GROUP_API_NAME.equals(currentApi)) {
            FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                    .add("receiverGid", receiverId)
                    .add("info", String.format("{\"feature\":\"%s\"}", "alert"));

            // A single text attachment is sent inline and flagged, so the attachment loop in
            // loadDataFromNetwork makes no further calls; the list is kept for a retry.
            textSentInline = 1 == attachments.size() && StringUtils.equalsIgnoreCase("text", attachments.get(0).getType());
            // Inline only when the list is exactly one text attachment; with Builder that means no
            // sticky URL and no caller attachments.
            if (textSentInline) {
                formBuilder
                        .add("messageText", attachments.get(0).getText())
                        .add("finalRequest", "1");
            } else {
                // finalRequest is 0 because attachment calls follow.
                formBuilder.add("finalRequest", "0");
            }

            requestBody = formBuilder.build();
        } else {
            // currentApi is null here after the first call. This branch assigns the add API from
            // the attachment type before the URL is built at the end, so an error thrown for this
            // call carries that API name.
            Attachment att = attachments.get(currentAttachmentIndex);

            // finalRequest is "1" only for the last index: with three attachments, indexes 0 and 1
            // send "0" and index 2 sends "1".
            MultipartBuilder mpBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
                            RequestBody.create(null, newMsgId)
                    )
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
                            RequestBody.create(null, att.getType())
                    )
                    .addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
                            RequestBody.create(null, currentAttachmentIndex < attachments.size() - 1 ? "0" : "1")
                    );

            // Text attachments go to the text API as messageText, calendar attachments send their
            // text as eventData, and anything else is uploaded as a file.
            if (StringUtils.equals("text", att.getType())) {
                currentApi = ADD_TEXT_ATTACHMENT_API_NAME;

                mpBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"messageText\""),
                        RequestBody.create(null, att.getText())
                );
            } else if (StringUtils.equals("calendar", att.getType())) {
                currentApi = ADD_EVENT_ATTACHMENT_API_NAME;

                mpBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"eventData\""),
                        RequestBody.create(null, att.getText())
                );
            } else {
                currentApi = ADD_FILE_ATTACHMENT_API_NAME;

                Attachment.Info attInfo = att.getInfo();

                mpBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
                        RequestBody.create(null, attInfo.getFormat())
                );

                // Duration, width and height parts are added only when present or positive.
                if (StringUtils.isNotBlank(attInfo.getDurationString())) {
                    mpBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"duration\""),
                            RequestBody.create(null, attInfo.getDurationString())
                    );
                }

                if (attInfo.getWidth() > 0) {
                    mpBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"width\""),
                            RequestBody.create(null, String.valueOf(attInfo.getWidth()))
                    );
                }

                if (attInfo.getHeight() > 0) {
                    mpBuilder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"height\""),
                            RequestBody.create(null, String.valueOf(attInfo.getHeight()))
                    );
                }

                MediaType mediaType;

                // Thumbnails are sent as image/<format>. Other types use their own type, so type
                // video with format mp4 gives video/mp4.
                if (StringUtils.equalsIgnoreCase("thumbnail", att.getType())) {
                    mediaType = MediaType.parse("image/" + attInfo.getFormat());
                } else {
                    mediaType = MediaType.parse(att.getType() + "/" + attInfo.getFormat());
                }

                String filePath = attInfo.getFileName();
                // The upload filename is the part after the last '/', so "/tmp/a.jpg" sends
                // "a.jpg". A path with no slash or ending in one is sent whole.
                int pos = filePath.lastIndexOf('/');

                mpBuilder.addPart(
                        Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", ((-1 == pos || pos >= filePath.length() - 1) ? filePath : filePath.substring(pos + 1)))),
                        RequestBody.create(mediaType, new File(filePath))
                );
            }

            requestBody = mpBuilder.build();
        }

        builder.url(serverBaseUrl + currentApi).post(requestBody);
    }

    @Override
    public Alert loadDataFromNetwork() throws Exception {
        currentApi = SEND_TO_GROUP_API_NAME;

        // This call creates the message. textSentInline is set while its body is built, so it is
        // read only after this point.
        Response response = executeRequest();

        AlertApiResponse result = GsonFactory.obtain().fromJson(response.body().charStream(), AlertApiResponse.class);

        if (!result.isSucceeded()) {
            throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        newMsgId = result.getId();
        // Clearing currentApi sends buildRequest into the attachment branch for every later call.
        currentApi = null;

        // After an inline send the loop runs zero times.
        int numAtt = textSentInline ? 0 : attachments.size();
        for (currentAttachmentIndex = 0; currentAttachmentIndex < numAtt; currentAttachmentIndex++) {
            response = executeRequest();
            result = GsonFactory.obtain().fromJson(response.body().charStream(), AlertApiResponse.class);

            if (!result.isSucceeded()) {
                throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
            }
            Attachment.Info attInfo = attachments.get(currentAttachmentIndex).getInfo();

            // Cleanup runs only after that attachment's upload succeeds. A failed delete is logged
            // and does not stop the remaining uploads.
            if ((attInfo != null) && attInfo.isCleanupRequired()) {
                String fn = attInfo.getFileName();
                if (new File(fn).delete()) {
                    TokKnoxLog.i(TAG, "Temporary file %s deleted.", fn);
                } else {
                    TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fn);
                }
            }
        }

        // The reply of the last call made is returned as the Alert. That is the create call's
        // reply when no attachments are sent, otherwise the last attachment call's.
        return result;
    }

    /**
     * A builder class that helps build a {@link NewAlertRequest}
     */
    public static class Builder {
        /**
         * Fields collected until build; stickyUrl feeds both the message text and a separate
         * attachment.
         */
        private String alertGroupId, subject, message, stickyUrl;
        private List<Attachment> attachments;

        /**
         * Set the alert group ID
         *
         * @param alertGroupId Alert group ID
         * @return Returns this builder object
         */
        public Builder alertGroupId(String alertGroupId) {
            this.alertGroupId = alertGroupId;
            return this;
        }

        /**
         * Set the alert subject
         *
         * @param subject Subject of this alert
         * @return Returns this builder object
         */
        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Set the alert message text
         *
         * @param message Alert's text
         * @return Returns this builder object
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the alert sticky URL
         *
         * @param stickyUrl Alert's sticky URL
         * @return Returns this builder object
         */
        public Builder stickyUrl(String stickyUrl) {
            this.stickyUrl = stickyUrl;
            return this;
        }

        /**
         * Set alert attachments list
         *
         * @param attachments List of this alert's attachments
         * @return Returns this builder object
         */
        public Builder attachments(List<Attachment> attachments) {
            // Copies the caller's list so later changes to it don't alter the request.
            if (attachments != null) {
                this.attachments = new ArrayList<>(attachments);
            } else {
                this.attachments = null;
            }

            return this;
        }

        /**
         * Build the {@link NewAlertRequest} object represented by this builder
         *
         * @return Returns a new {@link NewAlertRequest} object
         */
        public NewAlertRequest build() {
            // A blank group ID fails at build time, before any request is made.
            if (StringUtils.isBlank(alertGroupId)) {
                throw new UnsupportedOperationException("Must specify alert group ID");
            }

            // The first attachment is always text from buildMessageText, which throws if subject,
            // message and sticky URL are all blank.
            AttachmentsList atts = new AttachmentsList();
            Attachment text = new Attachment();

            text.setType("text");
            text.setText(buildMessageText());
            atts.add(text);

            // The sticky URL goes in its own text attachment as "URL: " plus the link. This makes
            // at least two attachments, so the text is not sent inline.
            if (StringUtils.isNotBlank(stickyUrl)) {
                Attachment url = new Attachment();

                url.setType("text");
                url.setText("URL: " + stickyUrl);
                atts.add(url);
            }

            if ((attachments != null) && !attachments.isEmpty()) {
                atts.addAll(attachments);
            }

            return new NewAlertRequest(alertGroupId, atts);
        }

        private String buildMessageText() {
            // Subject, sticky marker and message are joined in that order. Subject Fire and
            // message Exit now with no URL give "Subject: Fire\nExit now".
            boolean hasSubject = StringUtils.isNotBlank(subject), hasMessage = StringUtils.isNotBlank(message), hasStickyUrl = StringUtils.isNotBlank(stickyUrl);

            if (!hasSubject && !hasMessage && !hasStickyUrl) {
                throw new UnsupportedOperationException("Must supply at least one of subject or message or sticky URL");
            }

            StringBuilder sb = new StringBuilder();

            if (hasSubject) {
                sb.append("Subject: ").append(subject).append("\n");
            }

            // Only a YES marker goes into the text; the URL itself travels in the separate
            // attachment.
            if (hasStickyUrl) {
                sb.append("Sticky: ").append("YES").append("\n");
            }

            if (hasMessage) {
                sb.append(message);
            }

            return sb.toString();
        }
    }

    /**
     * The reply is parsed as an Alert plus status fields, so a successful reply can be returned
     * directly.
     */
    private static class AlertApiResponse extends Alert {
        public String result;

        public int errorCode;

        public String errorMessage;

        public boolean isSucceeded() {
            // Success means result equals OK, ignoring case; anything else, including a missing
            // result, fails.
            return StringUtils.equalsIgnoreCase("OK", result);
        }
    }

}
