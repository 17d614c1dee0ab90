/*
 * Sends a message to a user or a group through a chain of HTTP calls and returns the server's
 * parsed reply. loadDataFromNetwork first posts a form to the send API chosen by receiverIsGroup
 * and reads the new message ID from the JSON reply. It then posts one multipart request per
 * attachment carrying that ID, picking the text, event or file endpoint by attachment type. Every
 * request passes through decorateRequest to get the session cookie and user agent. A message with
 * exactly one text attachment is sent in the create call alone, and finalRequest is "1" only on
 * the last call made.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import com.google.gson.Gson;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Create a new TokKnox message to a user or a group. The message is created first, then each of its
 * attachments (text, calendar events, files etc.) is added to it one by one.
 */
public class NewMessageRequest extends TokKnoxApiRequest<Message> {

  private static final String TAG = "NewMessageReq";

  private static final String SEND_TO_USER_API_NAME = "sendMessageToUser";
  private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
  private static final String ADD_TEXT_ATTACHMENT_API_NAME = "addTextToMessage";
  private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";
  private static final String ADD_EVENT_ATTACHMENT_API_NAME = "addEventToMessage";

  private String receiverId;
  /**
   * Chooses both the form field name (receiverGid or receiverUid) and the endpoint (group or user
   * send API).
   */
  private boolean receiverIsGroup;
  /**
   * Attachments are sent in list order; the constructor guarantees the list is non-empty.
   */
  private List<Attachment> attachments;

  public static NewMessageRequest newMessageToUser(String userId, List<Attachment> attachments) {
    return new NewMessageRequest(userId, false, attachments);
  }

  public static NewMessageRequest newMessageToGroup(String groupId, List<Attachment> attachments) {
    return new NewMessageRequest(groupId, true, attachments);
  }

  /**
   * Rejects a null receiver ID and a null or empty attachment list, so loadDataFromNetwork can
   * read attachments.get(0) without a check.
   */
  protected NewMessageRequest(String receiverId, boolean receiverIsGroup, List<Attachment> attachments) {
    super(Message.class);

    if (receiverId == null) {
      throw new IllegalArgumentException("Must supply the ID of the receiver");
    }

    if (attachments == null || attachments.size() == 0) {
      throw new IllegalArgumentException("Must supply at least one attachment in the message");
    }

    this.receiverId = receiverId;
    this.receiverIsGroup = receiverIsGroup;
    // The list is copied so later changes to the caller's list don't affect the request.
    this.attachments = new ArrayList<>(attachments);
  }

  @Override
  public Message loadDataFromNetwork() throws Exception {
    //Create the first message obtain the ID and add the rest of the attachments
    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    formBuilder.add(receiverIsGroup ? "receiverGid" : "receiverUid", receiverId);
    // Number of attachment calls to make after the create call; the single-text case below sets it
    // to zero.
    int numAtt = attachments.size();

    // Example: one attachment of type "text" or "TEXT" puts its text into the create form itself,
    // while two attachments, even two texts, leave the create form without text and send both
    // through the loop.
    if (1 == attachments.size() && StringUtils.equalsIgnoreCase("text", attachments.get(0).getType())) {
      //Message with a single text attachment
      formBuilder.add("messageText", attachments.get(0).getText()).
          add("finalRequest", "1");

      // Setting the count to zero makes the attachment loop run zero times, so the create response
      // is what gets returned.
      numAtt = 0;
    } else {
      formBuilder.add("finalRequest", "0");
    }

    OkHttpClient client = getOkHttpClient();
    Gson gson = getGson();

    String api = receiverIsGroup ? SEND_TO_GROUP_API_NAME : SEND_TO_USER_API_NAME;
    Request request = decorateRequest(new Request.Builder().
        url(serverBaseUrl + api).
        post(formBuilder.build())).build();
    // The call is synchronous, and an I/O failure propagates as an exception to the caller of
    // loadDataFromNetwork.
    Response response = client.newCall(request).execute();

    // The body is never read on this path, so it is closed before throwing to release the
    // connection.
    if (!response.isSuccessful()) {
      response.body().close();
      throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
    }

    // An HTTP success can still carry an application-level failure, so isSucceeded on the parsed
    // JSON decides whether to go on.
    MessageApiResponse result = gson.fromJson(response.body().charStream(), MessageApiResponse.class);
    if (!result.isSucceeded()) {
      TokKnoxLog.e(TAG, "Failed to create new message to %s with ID %s, error code: %d, error message: %s",
          receiverIsGroup ? "group" : "user",
          receiverId,
          result.errorCode,
          result.errorMessage);
      throw new TokKnoxApiException(api, result.errorCode, result.errorMessage);
    }

    // The ID from the create reply ties every following attachment call to this message.
    String msgId = result.getId();

    //Now add each attachment
    // The loop is sequential, and the first failure throws, leaving a message with only the
    // attachments sent so far.
    for (int i = 0; i < numAtt; i++) {
      Attachment att = attachments.get(i);

      Attachment.Info attInfo = null;
      // finalRequest example: with three attachments, i = 0 and i = 1 send "0", and i = 2 sends
      // "1".
      MultipartBuilder mpBuilder = new MultipartBuilder().
          type(MultipartBuilder.FORM).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
              RequestBody.create(null, msgId)).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
              RequestBody.create(null, att.getType())).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
              RequestBody.create(null, i < numAtt - 1 ? "0" : "1"));

      // Text and calendar attachments travel as plain form fields, and any other type is treated
      // as a file upload described by its Info.
      if (StringUtils.equals("text", att.getType())) {
        api = ADD_TEXT_ATTACHMENT_API_NAME;

        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageText\""),
            RequestBody.create(null, att.getText()));
      } else if (StringUtils.equals("calendar", att.getType())) {
        api = ADD_EVENT_ATTACHMENT_API_NAME;

        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"eventData\""),
            RequestBody.create(null, att.getText()));
      } else {
        api = ADD_FILE_ATTACHMENT_API_NAME;
        // attInfo is set only in this branch, so the temp-file cleanup after the call applies only
        // to file attachments.
        attInfo = att.getInfo();

        //Additional data
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
            RequestBody.create(null, attInfo.getFormat()));
        //Optional attributes
        if (StringUtils.isNotBlank(attInfo.getDurationString())) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"duration\""),
              RequestBody.create(null, attInfo.getDurationString()));
        }
        // Width and height are sent only when positive; zero or negative values leave the field
        // out.
        if (attInfo.getWidth() > 0) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
              RequestBody.create(null, String.valueOf(attInfo.getWidth())));
        }
        if (attInfo.getHeight() > 0) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
              RequestBody.create(null, String.valueOf(attInfo.getHeight())));
        }
        if (StringUtils.isNotBlank(attInfo.getFolder())) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"folder\""),
              RequestBody.create(null, attInfo.getFolder()));
        }
        if (StringUtils.isNotBlank(attInfo.getTags())) {
          mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"tags\""),
              RequestBody.create(null, attInfo.getTags()));
        }

        //The actual file
        MediaType mediaType;
        // Content type example: a thumbnail with format "png" becomes image/png, a doc is always
        // application/json, and type "video" with format "mp4" becomes video/mp4.
        if (StringUtils.equalsIgnoreCase("thumbnail", att.getType())) {
          mediaType = MediaType.parse("image/" + attInfo.getFormat());
        } else if (StringUtils.equalsIgnoreCase("doc", att.getType())) {
          //All documents are JSON
          mediaType = MediaType.parse("application/json");
        } else {
          mediaType = MediaType.parse(att.getType() + "/" + attInfo.getFormat());
        }
        String filePath = attInfo.getFileName();
        int slashIndex = filePath.lastIndexOf('/');
        String fileName;
        // File name example: "/sdcard/pic.jpg" sends "pic.jpg", while "pic.jpg" (no slash) and
        // "dir/" (nothing after the slash) are sent unchanged.
        if (-1 != slashIndex && slashIndex < filePath.length() - 1) {
          //There is something after the last /
          fileName = filePath.substring(slashIndex + 1);
        } else {
          fileName = filePath;
        }
        // The body is read from the full filePath, while only the base name goes into the header.
        mpBuilder.addPart(Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", fileName)),
            RequestBody.create(mediaType, new File(filePath)));
      }

      Request partRequest = decorateRequest(new Request.Builder().
          url(serverBaseUrl + api).
          post(mpBuilder.build())).build();
      response = client.newCall(partRequest).execute();

      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", partRequest.method(), response, partRequest.urlString()));
      }

      result = gson.fromJson(response.body().charStream(), MessageApiResponse.class);
      if (!result.isSucceeded()) {
        TokKnoxLog.e(TAG, "Failed to create new %s attachment to message with ID %s, error code: %d, error message: %s",
            att.getType(),
            msgId,
            result.errorCode,
            result.errorMessage);
        throw new TokKnoxApiException(api, result.errorCode, result.errorMessage);
      }

      //Post processing (e.g. temp file cleanup) if it's required
      if (null != attInfo && attInfo.isCleanupRequired()) {
        String fileName = attInfo.getFileName();
        if (new File(fileName).delete()) {
          TokKnoxLog.i(TAG, "Temporary file %s deleted.", fileName);
        } else {
          TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fileName);
        }
      }
    }

    // Returns the parsed reply of the last call made: the create reply when no attachment calls
    // ran, otherwise the reply to the last attachment.
    return result;
  }

  /**
   * Adds the session's authentication parameters as a Cookie header; if they are null the request
   * still goes out without it, after a warning. header() replaces any existing User-Agent value,
   * while addHeader() appends the Cookie.
   */
  private Request.Builder decorateRequest(Request.Builder builder) {
    String cookiesStr = session.getAuthenticationParameters();
    if (null != cookiesStr) {
      builder.addHeader("Cookie", cookiesStr);
    } else {
      TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
    }
    if (StringUtils.isNotBlank(userAgent)) {
      builder.header("User-Agent", userAgent);
    }

    return builder;
  }
}
