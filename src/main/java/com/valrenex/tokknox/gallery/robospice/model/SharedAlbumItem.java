/*
 * Turns one message into a gallery album item by reading the message's attachments. Attachments
 * that carry file info give the thumbnail and the original file, and a text attachment without
 * info gives the caption. It returns null and logs the reason when the item type, the original
 * file name, the message ID or the sender ID is missing.
 */
package com.valrenex.tokknox.gallery.robospice.model;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang.StringUtils;

public class SharedAlbumItem {

	private static final String TAG = "SharedAlbumItem";

  public String id;
  public boolean read;
  public String caption;
  public String senderId;
  public String creationTime;
  public String originalFileName;
  public String thumbnailFileName;
  public String type;

  public static SharedAlbumItem from(Message msg) {
  	SharedAlbumItem item = null;
  	String origFile = null;
  	String thumbFile = null;
  	String text = null;
  	String aType = null;
  	// When several attachments with info are not thumbnails, the last one wins for both the file
  	// name and the type. The same holds for several thumbnails.
  	for(Attachment attach: msg.getAttachments()) {
			Attachment.Info info = attach.getInfo();
			if (null != info) {
				if (StringUtils.equalsIgnoreCase("thumbnail", attach.getType())) {
					thumbFile = info.getFileName();
				} else {
					origFile = info.getFileName();
					aType = attach.getType();
				}
			} else if (StringUtils.equalsIgnoreCase("text", attach.getType())) {
				text = attach.getText();
			}
		}

		// The checks run in this order: type, original file, message ID, sender ID. Only the first
		// missing value is logged before null is returned.
		if (StringUtils.isBlank(aType)) {
			TokKnoxLog.e(TAG, "Unknown album item type!");
		} else if (StringUtils.isBlank(origFile)) {
			TokKnoxLog.e(TAG, "Unknown original file name of album item!");
		}	else {
			String itemId = msg.getId();
  	  if (StringUtils.isBlank(itemId)) {
    		TokKnoxLog.e(TAG, "Unknown ID of the album item!");
    	} else {
	  		String senderId = msg.getSenderId();
	  	  if (StringUtils.isBlank(senderId)) {
	      		TokKnoxLog.e(TAG, "Unknown sender ID of the album item!");
	      	} else {
	      		// The caption and the thumbnail file name may stay null, because neither is
	      		// checked above.
	      		item = new SharedAlbumItem();
	      		item.id = itemId;
	      		item.type = aType;
	      		item.senderId = senderId;
	      		item.read = msg.isRead();
	      		item.caption = text;
	      		item.originalFileName = origFile;
	      		item.thumbnailFileName = thumbFile;
	      		item.creationTime = msg.getCreationTimeString();
	    	}
			}
		}
		return item;
  }
}
