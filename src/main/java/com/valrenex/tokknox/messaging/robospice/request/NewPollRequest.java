/*
 * Creates a poll message in a group, then uploads each option's file as an attachment of that
 * message. loadDataFromNetwork drives the steps by setting currentApi, pollMessageId and
 * currentAttachment before each executeRequest call. buildRequest reads those fields to build
 * either the create form or the multipart upload body for that step. The create call carries the
 * poll serialized inside a message Info, plus a plain text for compatibility. Before it is sent,
 * the option attachment indexes inside the poll are shifted up by one.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a new poll in a group with a list of options (text or image based ones).
 * The option files are uploaded as attachments of the poll message.
 * See {@link com.valrenex.tokknox.messaging.model.Poll} and
 * {@link com.valrenex.tokknox.messaging.model.PollOption} model classes to see how
 * to fill out the options.
 */
public class NewPollRequest extends TokKnoxApiRequest<Message> {

  private static final String TAG = "NewPollRequest";

  private static final String SEND_TO_GROUP_API_NAME = "sendMessageToGroup";
  private static final String ADD_FILE_ATTACHMENT_API_NAME = "addFileToMessage";

  private Poll poll;
  private String groupId;
  private List<Attachment> attachments;
  /**
   * Sent as messageText of the create call; the code's own comment counts it as the first
   * attachment, which is why the option indexes are shifted.
   */
  private String compatibilityMessageText;
  private String pollMessageId;
  private String currentApi;
  /**
   * Keeps the shift to at most once even if the create body is built more than once, since the
   * shift changes the Poll object in place.
   */
  private boolean optionIndexesShifted;
  private Attachment currentAttachment;

  public NewPollRequest(@NonNull String groupId, @NonNull Poll poll, List<Attachment> optionAttachments,
                        @NonNull String compatibilityMessageText) {
    super(Message.class);

    this.groupId = groupId;
    this.poll = poll;
    this.attachments = optionAttachments;
    this.compatibilityMessageText = compatibilityMessageText;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody body;

    // currentApi must be set before this runs; any other value throws
    // UnsupportedOperationException.
    switch (currentApi) {
    case SEND_TO_GROUP_API_NAME: {
      Message.Info msgInfo = new Message.Info();

      //First create the empty group-messages with the Poll object
      // Then add every attachments for the options
      boolean hasOptionAttachments = attachments != null && !attachments.isEmpty();
      // Example: an option with thumbnail index 0 and image index 1 ends up with 1 and 2, and an
      // index of -1 is left alone. With no option attachments nothing is shifted.
      if (hasOptionAttachments && !optionIndexesShifted) {
        //All attachments needs to have a higher index
        //As we add the first attachment as compatibility message text
        for (PollOption option : poll.getOptions()) {
          int index = option.getThumbnailAttachmentIndex();
          if (index >= 0) option.setThumbnailAttachmentIndex(index + 1);
          index = option.getImageAttachmentIndex();
          if (index >= 0) option.setImageAttachmentIndex(index + 1);
        }
        optionIndexesShifted = true;
      }
      msgInfo.setPoll(poll);

      // finalRequest is "1" only when no attachment calls will follow.
      body = new FormEncodingBuilder().
          add("receiverGid", groupId).
          add("messageText", compatibilityMessageText).
          add("info", GsonFactory.obtain().toJson(msgInfo)).
          add("finalRequest", hasOptionAttachments ? "0" : "1").
          build();
    }
    break;
    case ADD_FILE_ATTACHMENT_API_NAME: {
      // finalRequest comes from the current attachment's position: with two attachments the second
      // has index 1, which is not below 1, so it sends "1". indexOf returns the first element that
      // equals() matches.
      MultipartBuilder mpBuilder = new MultipartBuilder().
          type(MultipartBuilder.FORM).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageId\""),
              RequestBody.create(null, pollMessageId)).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"messageType\""),
              RequestBody.create(null, currentAttachment.getType())).
          addPart(Headers.of("Content-Disposition", "form-data; name=\"finalRequest\""),
              RequestBody.create(null, attachments.indexOf(currentAttachment) < attachments.size() - 1 ? "0" : "1"));

      Attachment.Info attInfo = currentAttachment.getInfo();
      //Additional data
      mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"fileFormat\""),
          RequestBody.create(null, attInfo.getFormat()));
      if (attInfo.getWidth() > 0) {
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"width\""),
            RequestBody.create(null, String.valueOf(attInfo.getWidth())));
      }
      if (attInfo.getHeight() > 0) {
        mpBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"height\""),
            RequestBody.create(null, String.valueOf(attInfo.getHeight())));
      }

      //The actual file
      MediaType mediaType;
      // Thumbnails map to image/<format>; any other type is used as the media type prefix, so
      // "image" with "jpeg" gives image/jpeg.
      if (StringUtils.equalsIgnoreCase("thumbnail", currentAttachment.getType())) {
        mediaType = MediaType.parse("image/" + attInfo.getFormat());
      } else {
        mediaType = MediaType.parse(currentAttachment.getType() + "/" + attInfo.getFormat());
      }
      String filePath = attInfo.getFileName();
      int slashIndex = filePath.lastIndexOf('/');
      String fileName;
      // Only the part after the last slash is sent as the file name; the whole path is kept when
      // there is no slash or the slash is the last character.
      if (-1 != slashIndex && slashIndex < filePath.length() - 1) {
        //There is something after the last /
        fileName = filePath.substring(slashIndex + 1);
      } else {
        fileName = filePath;
      }
      mpBuilder.addPart(Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", fileName)),
          RequestBody.create(mediaType, new File(filePath)));

      body = mpBuilder.build();
    }
    break;
    default:
      throw new UnsupportedOperationException("Unknown current API: " + currentApi);
    }

    // The API name is appended to serverBaseUrl to form the endpoint URL.
    builder.url(serverBaseUrl + currentApi).post(body);
  }

  @Override
  public Message loadDataFromNetwork() throws Exception {
    //Create new poll
    currentApi = SEND_TO_GROUP_API_NAME;
    Response response = executeRequest();

    // A reply whose isSucceeded is false becomes a TokKnoxApiException that names the API that
    // failed.
    MessageApiResponse result = GsonFactory.obtain().fromJson(response.body().charStream(), MessageApiResponse.class);
    if (!result.isSucceeded()) {
      throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
    }

    // Stored in a field because buildRequest needs it for every attachment call.
    pollMessageId = result.getId();

    //Add options as attachments
    if (attachments != null) {
      // Set only once because every option attachment uses the same file endpoint; with a null
      // list the create reply is returned.
      currentApi = ADD_FILE_ATTACHMENT_API_NAME;
      for (Attachment attachment : attachments) {
        // Must be assigned before executeRequest so that buildRequest builds the part for this
        // attachment.
        currentAttachment = attachment;

        response = executeRequest();
        result = GsonFactory.obtain().fromJson(response.body().charStream(), MessageApiResponse.class);
        if (!result.isSucceeded()) {
          throw new TokKnoxApiException(currentApi, result.errorCode, result.errorMessage);
        }

        //Post processing (e.g. temp file cleanup) if it's required
        Attachment.Info attInfo = currentAttachment.getInfo();
        // Temp files are removed only after the server accepted the upload, and a failed delete is
        // only logged.
        if (attInfo != null && attInfo.isCleanupRequired()) {
          String fileName = attInfo.getFileName();
          if (new File(fileName).delete()) {
            TokKnoxLog.i(TAG, "Temporary file %s deleted.", fileName);
          } else {
            TokKnoxLog.e(TAG, "Failed to remove temporary file %s!", fileName);
          }
        }
      }
    }

    // Returns the reply to the last call made, which is the create reply when there were no
    // attachments.
    return result;
  }
}
