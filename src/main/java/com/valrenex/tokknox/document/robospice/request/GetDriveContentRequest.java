/*
 * Fetches a range of one group's message history from the server and turns those messages into a
 * DriveContent folder tree. buildRequest posts the group ID, start index and count as a form.
 * loadDataFromNetwork parses the JSON reply with Gson, throws a TokKnoxApiException when the
 * server reports failure, and otherwise hands the messages to constructContent. Inside each
 * message, a text or thumbnail attachment is remembered and applied to the next file attachment,
 * so the order of attachments decides which file gets a display name and a preview.
 */
package com.valrenex.tokknox.document.robospice.request;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.model.MessagesListResponse;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Loads {@link DriveContent} from TokKnox server.
 */
public class GetDriveContentRequest extends TokKnoxApiRequest<DriveContent> {

  private static final String TAG = "GetDriveContentReq";

  private static final String API_NAME = "getGroupHistoryByRange";

  private String driveId;
  private int start;
  private int count;

  /**
   * Rejects a negative start or a count below 1 before storing anything, so a built request always
   * asks for at least one message.
   */
  public GetDriveContentRequest(@NonNull String driveId, int start, int count) {
    super(DriveContent.class);
    if (start < 0)
      throw new IllegalArgumentException("start must be non-negative");
    if (count <= 0)
      throw new IllegalArgumentException("count must be positive");

    this.driveId = driveId;
    this.start = start;
    this.count = count;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody formBody = new FormEncodingBuilder()
            .add("groupId", driveId)
            .add("index", String.valueOf(start))
            .add("count", String.valueOf(count))
            .build();

    // The endpoint is the base URL with the API name appended directly; no separator is added
    // here.
    builder.url(serverBaseUrl + API_NAME).post(formBody);
  }

  @Override
  public DriveContent loadDataFromNetwork() throws Exception {

    Response response = executeRequest();
    MessagesListResponse result = getGson().fromJson(
            response.body().charStream(), MessagesListResponse.class);
    // A reply the server marks as unsuccessful becomes an exception carrying the server's error
    // code and message, so RoboSpice reports it to the request's failure listener instead of
    // returning content.
    if (!result.isSucceeded()) {
      // Server tells unsuccessful result.
      TokKnoxLog.e(TAG, "Failed to get history of group with ID %s!", driveId);
      throw new TokKnoxApiException(
              API_NAME, result.errorCode, result.errorMessage);
    }

    // Construct drive content hierarchy.
    DriveContent content = DriveContent.create();
    MessagesList list = result.getMessages();
    // A missing message list yields the same result as an empty one: a tree with only its root.
    if (list != null) {
      constructContent(content, list);
    }
    return content;
  }

  private void constructContent(DriveContent content, MessagesList messages) {
    if (messages.size() == 0) {
      return;
    }
    Attachment att, itemName, preview;
    DriveItem current;
    Tree.Node<DriveItem> dir;
    Attachment.Info info;
    String filePath, fileName, displayName;
    DateTime creationTime;
    JSONObject json;

    // Messages are handled independently; the pending text and thumbnail are reset at the start of
    // each one.
    for (Message msg : messages) {
      List<Attachment> attachments = msg.getAttachments();
      if (attachments.isEmpty()) {
        TokKnoxLog.w(TAG, "[Message %s] Skipped as there is no attachment.", msg.getId());
        continue;
      }
      // Resetting here means a text or thumbnail left over from one message never names or
      // previews a file in another message.
      itemName = null;
      preview = null;
      creationTime = msg.getCreationTime();

      for (Iterator<Attachment> itr = attachments.iterator(); itr.hasNext();) {

        att = itr.next();
        String attType = att.getType();

        // Check folder.
        if (StringUtils.equalsIgnoreCase("folder", attType)) {
          // A folder attachment without info, or with a blank folder path, is skipped, and any
          // pending text or thumbnail is dropped with it.
          info = att.getInfo();
          if (info == null) {
            TokKnoxLog.w(TAG, "[Message %s] Skipped an %s attachment which does not have file info.",
              msg.getId(), attType);
            itemName = null;
            preview = null;
            continue;
          }
          filePath = info.getFolder();
          if (StringUtils.isBlank(filePath)) {
            TokKnoxLog.w(TAG, "[Message %s] Skipped an %s attachment which does not have a folder path set in file info.",
              msg.getId(), attType);
            itemName = null;
            preview = null;
            continue;
          }
          // buildFolder returns the node for this path, and the folder's item is then stamped with
          // the message ID, read state and attachment type.
          current = content.buildFolder(filePath, msg.getSenderId()).getData();
          current.setId(msg.getId());
          current.setNewlyAdded(!msg.isRead());
          current.setType(attType);

          // Clearing the pending text and thumbnail keeps them from attaching to a file that comes
          // after this folder.
          itemName = null;
          preview = null;
          continue;
        }

        // The four file types are matched ignoring case and all build a file item the same way;
        // only the stored type differs.
        if (StringUtils.equalsIgnoreCase("doc", attType)
          || StringUtils.equalsIgnoreCase("image", attType)
          || StringUtils.equalsIgnoreCase("video", attType)
          || StringUtils.equalsIgnoreCase("audio", attType)) {
          info = att.getInfo();
          if (info == null) {
            TokKnoxLog.w(TAG,
              "[Message %s] Skipped an %s attachment which does not have file info.",
              msg.getId(), attType);
            itemName = null;
            preview = null;
            continue;
          }
          // Make sure directory is set.
          filePath = info.getFolder();
          // A file without a folder path is placed at the root, "/".
          if (StringUtils.isBlank(filePath)) {
            filePath = "/";
          }
          // Create file.
          displayName = null;
          // The display name comes from the "fileName" field of the pending text attachment's
          // JSON, falling back to the file info's name. For example, a text of
          // {"fileName":"Report"} gives the display name "Report". Text that does not parse leaves
          // displayName null, so only the plain name is set.
          if (itemName != null && StringUtils.isNotBlank(itemName.getText())) {
            try {
              json = new JSONObject(itemName.getText());
              displayName = json.optString("fileName", info.getFileName());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          current = new DriveItem();
          if (StringUtils.isNotBlank(displayName)) {
            current.setDisplayName(displayName);
          }
          current.setName(info.getFileName());
          current.setCreatorId(msg.getSenderId());
          current.setFormat(info.getFormat());
          current.setId(msg.getId());
          current.setType(attType);
          current.setCreationTime(creationTime);
          current.setNewlyAdded(!msg.isRead());
          if (preview != null) {
            // Has associated preview. Set.
            info = preview.getInfo();
            fileName = null;
            if (info != null) {
              fileName = info.getFileName();
            }
            if (StringUtils.isNotBlank(fileName)) {
              current.setPreviewUri(Uri.parse("tokknox://thumbnail/" + fileName));
            }
          }
          // Add item to corresponding node.
          dir = content.buildFolder(filePath, msg.getSenderId());
          dir.addChild(new Tree.Node<>(current));

          // The pending text and thumbnail are used up by this file, so a second file in the same
          // message needs its own.
          itemName = null;
          preview = null;
          continue;
        }

        // The thumbnail waits for the next file attachment. For [text, thumbnail, image] the image
        // gets both the name and the preview; for [image, thumbnail] the thumbnail is never used.
        // A later thumbnail replaces an earlier one.
        if (StringUtils.equalsIgnoreCase("thumbnail", attType)) {
          preview = att;
          continue;
        }

        // The text waits in the same way and supplies the display name of the next file
        // attachment.
        if (StringUtils.equalsIgnoreCase("text", attType)) {
          itemName = att;
          continue;
        }

        // An unknown type is only logged, and any pending text or thumbnail is kept for the next
        // file.
        TokKnoxLog.w(TAG, "[Message %s] Skipped unrecognized attachment type of %s.",
          msg.getId(), attType);

      }

    }

  }

}
