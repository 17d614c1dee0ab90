/*
 * Feeds a list view with one row per message in a MessagesList, showing the other party's name and
 * avatar, a relative time, a text preview, an attachment icon and an unread count. Values derived
 * from each message are cached in a Descriptor per position, created lazily in getView. The set
 * and notify methods for names, unread counts and time clear only the matching cached field and
 * call notifyDataSetChanged only when something was cleared, so the next bind recomputes it from
 * the current maps. setMessages drops every descriptor by making a new array sized to the list.
 */
package com.valrenex.gps.messaging;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.location.LocationInfo;
import com.valrenex.tokknox.location.MessageProtocol;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.notification.NotificationFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class MessageThreadsAdapter extends BaseAdapter {

	/**
	 * Image, audio and video are OR-ed into Descriptor.attachmentState; location and poll are
	 * assigned as whole values. getView treats a state equal to poll or location as that kind and
	 * any other non-zero state as a generic attachment.
	 */
	private static final int ATTACHMENT_STATE_CONTAINS_IMAGE    = 0x01;
	private static final int ATTACHMENT_STATE_CONTAINS_AUDIO    = 0x02;
	private static final int ATTACHMENT_STATE_CONTAINS_VIDEO    = 0x04;
	private static final int ATTACHMENT_STATE_CONTAINS_LOCATION = 0x08;
	private static final int ATTACHMENT_STATE_CONTAINS_POLL     = 0x10;

	private MessagesList recentMessages;
	/**
	 * Indexed like recentMessages; null when the list is null or empty, when getCount returns 0.
	 */
	private Descriptor[] descriptors;
	/**
	 * Read once when the adapter is built; used to tell the other party of a direct message from
	 * the current user.
	 */
	private String currentUserId = Session.getCurrent().getUserId();
	/**
	 * Lookups keyed by party id; any may be null, in which case names show as empty text and no
	 * unread count is computed.
	 */
	private Map<String, String> userNames;
	private Map<String, String> groupNames;
	private Map<String, StringSet> unreadMsgs;

	public MessageThreadsAdapter() {
		super();
	}

	public MessageThreadsAdapter(Map<String, String> userNames, Map<String, String> groupNames, Map<String, StringSet> unreadMsgs) {
		super();
		this.userNames = userNames;
		this.groupNames = groupNames;
		this.unreadMsgs = unreadMsgs;
	}

	public void setMessages(MessagesList messages) {
		this.recentMessages = messages;
		if (recentMessages != null && !recentMessages.isEmpty()) {
			// A fresh array of nulls, so every row is rebuilt from its message on its next bind.
			descriptors = new Descriptor[recentMessages.size()];
		} else {
			descriptors = null;
		}
		notifyDataSetChanged();
	}

	public Map<String, String> getUserNames() {
		return userNames;
	}

	public void setUserNames(@NonNull Map<String, String> values) {
		this.userNames = values;
		notifyUserNamesUpdated();
	}

	public void notifyUserNamesUpdated() {
		boolean anyValuesUpdated = false;
		if (descriptors != null) {
			for (Descriptor d : descriptors) {
				// Only direct-message names are cleared; an empty name cached while userNames was
				// null is cleared too, so it fills in once names arrive.
				if (d != null && !d.isGroup && d.otherPartyName != null) {
					d.otherPartyName = null;
					anyValuesUpdated = true;
				}
			}
			if (anyValuesUpdated) {
				notifyDataSetChanged();
			}
		}
	}

	public Map<String, String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(@NonNull Map<String, String> values) {
		this.groupNames = values;
		notifyGroupNamesUpdated();
	}

	public void notifyGroupNamesUpdated() {
		boolean anyValuesUpdated = false;
		if (descriptors != null) {
			for (Descriptor d : descriptors) {
				// Same as notifyUserNamesUpdated, but for group rows only.
				if (d != null && d.isGroup && d.otherPartyName != null) {
					d.otherPartyName = null;
					anyValuesUpdated = true;
				}
			}
			if (anyValuesUpdated) {
				notifyDataSetChanged();
			}
		}
	}

	public Map<String, StringSet> getUnreadMessages() {
		return unreadMsgs;
	}

	public void setUnreadMessages(@NonNull Map<String, StringSet> values) {
		this.unreadMsgs = values;
		notifyUnreadMessagesUpdated();
	}

	public void notifyUnreadMessagesUpdated() {
		boolean anyValuesUpdated = false;
		if (descriptors != null) {
			for (Descriptor d : descriptors) {
				if (d != null && d.unreadMsgCount != null) {
					d.unreadMsgCount = null;
					anyValuesUpdated = true;
				}
			}
			if (anyValuesUpdated) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears cached relative times so labels such as minutes-ago text are recomputed against the
	 * current clock; rows not yet bound have nothing to clear.
	 */
	public void notifyTimeChanged() {
		boolean anyValuesUpdated = false;
		if (descriptors != null) {
			for (Descriptor d : descriptors) {
				if (d != null && d.time != null) {
					d.time = null;
					anyValuesUpdated = true;
				}
			}
			if (anyValuesUpdated) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return recentMessages != null ? recentMessages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return recentMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so an id does not follow its message when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated and its child views found once; recycled rows reuse the holder kept in
		// the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.message_threads_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.script = (TextView)convertView.findViewById(R.id.script);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.attachmentIndicator = (ImageView)convertView.findViewById(R.id.attachmentIndicator);
			holder.unreadMsgCount = (TextView)convertView.findViewById(R.id.unreadMsgCount);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();
		Message message = recentMessages.get(position);

		// other party

		if (descriptors[position] == null) {
			// The first bind of a position builds its descriptor and resolves who the other party
			// is.
			descriptors[position] = new Descriptor();
			initOtherPartyInfo(descriptors[position], message);
		}
		Descriptor descriptor = descriptors[position];
		if (descriptor.otherPartyName == null) {
			descriptor.otherPartyName = getOtherPartyName(descriptor.otherPartyId, descriptor.isGroup, parent.getResources());
		}
		holder.name.setText(descriptor.otherPartyName);

		// time

		if (descriptor.time == null) {
			descriptor.time = getRelativeMessageTime(message.getCreationTime());
		}
		holder.date.setText(descriptor.time);

		// avatar

		String avatarId = (String)holder.avatar.getTag();
		// The avatar's tag holds the party id it last loaded, so a recycled row for the same party
		// skips the reload; a different id replaces the tag and starts a new load.
		if (!StringUtils.equals(avatarId, descriptor.otherPartyId)) {
			holder.avatar.setTag(descriptor.otherPartyId);
			if (descriptor.isGroup) {
				ThumbnailUtils.loadGroupAvatar(parent.getContext(), descriptor.otherPartyId, holder.avatar);
			} else {
				ThumbnailUtils.loadUserAvatar(parent.getContext(), descriptor.otherPartyId, holder.avatar);
			}
		}

		// script

		if ((descriptor.attachmentState == 0) && (descriptor.previewText == null)) {
			// A zero state with a null preview means not yet scanned; a message that yields
			// neither stays that way and is scanned again on each bind.
			determinePreviewAndType(descriptor, message);
		}

		if (isBlank(descriptor.previewText)) {
			// A blank preview uses a label by kind, matched by equality: a location then an image
			// gives 0x09, which gets the no-text label.
			if (ATTACHMENT_STATE_CONTAINS_POLL == descriptor.attachmentState) {
				holder.script.setText(parent.getContext().getString(R.string.untitled_poll));
			} else if (ATTACHMENT_STATE_CONTAINS_LOCATION == descriptor.attachmentState) {
				holder.script.setText(parent.getContext().getString(R.string.activity_messaging_thread_location_message));
			} else {
				holder.script.setText(parent.getContext().getString(R.string.activity_messaging_thread_no_text_message));
			}
		} else {
			holder.script.setText(descriptor.previewText);
		}

		// indicator of attached file

		if (descriptor.attachmentState == 0) {
			holder.attachmentIndicator.setVisibility(View.INVISIBLE);
		} else {
			holder.attachmentIndicator.setVisibility(View.VISIBLE);

			// Same equality rule for the icon: 0x09 shows the generic attachment icon, not the
			// place icon.
			if (descriptor.attachmentState == ATTACHMENT_STATE_CONTAINS_POLL) {
				holder.attachmentIndicator.setImageResource(R.drawable.ic_poll_grey600_24dp);
			} else if (descriptor.attachmentState == ATTACHMENT_STATE_CONTAINS_LOCATION) {
				holder.attachmentIndicator.setImageResource(R.drawable.ic_place_grey600_24dp);
			} else {
				holder.attachmentIndicator.setImageResource(R.drawable.ic_attachment_grey600_24dp);
			}
		}

		// Stays null while unreadMsgs is null, so it is retried on every bind.
		if (descriptor.unreadMsgCount == null) {
			descriptor.unreadMsgCount = getUnreadMessageCountText(descriptor.otherPartyId);
		}

		if (isBlank(descriptor.unreadMsgCount)) {
			holder.unreadMsgCount.setVisibility(View.INVISIBLE);
		} else {
			holder.unreadMsgCount.setVisibility(View.VISIBLE);
			holder.unreadMsgCount.setText(descriptor.unreadMsgCount);
		}

		return convertView;
	}

	/**
	 * A group receiver makes this a group thread. Otherwise the other party is the sender, or the
	 * receiver when the sender is the current user; a missing id becomes an empty string.
	 */
	private void initOtherPartyInfo(Descriptor descriptor, Message message) {
		descriptor.otherPartyId = message.getReceiverGroupId();
		if (descriptor.otherPartyId != null) {
			descriptor.isGroup = true;
		} else {
			descriptor.otherPartyId = message.getSenderId();
			if (StringUtils.equals(currentUserId, descriptor.otherPartyId)) {
				descriptor.otherPartyId = message.getReceiverUserId();
			}
			if (descriptor.otherPartyId == null) {
				descriptor.otherPartyId = "";
			}
		}
	}

	/**
	 * Returns an empty string while the matching map is unset, and a fixed unknown label when the
	 * map has no entry for the id.
	 */
	private String getOtherPartyName(String otherPartyId, boolean isGroup, Resources resources) {
		String result = "";
		if (isGroup) {
			if (groupNames != null) {
				result = groupNames.get(otherPartyId);
				if (result == null) {
					result = resources.getString(R.string.unknown_group);
				}
			}
		} else {
			if (userNames != null) {
				result = userNames.get(otherPartyId);
				if (result == null) {
					result = resources.getString(R.string.unknown_user);
				}
			}
		}

		return result;
	}

	/**
	 * A poll overrides attachments. Otherwise attachments are scanned in order: text sets the
	 * preview, or for a parsable location message the place name plus the location state, and
	 * image, audio and video add their bits. Scanning stops once there is a state and a non-blank
	 * preview; [image, text "hi", audio] stops after "hi" with state 0x01.
	 */
	private static void determinePreviewAndType(Descriptor descriptor, Message message) {
		Poll poll = message.getPoll();
		if (poll == null) {
			for (Attachment att : message.getAttachments()) {
				String type = att.getType();
				if (equalsIgnoreCase(type, "text")) {
					String messageText = att.getText();
					if (MessageProtocol.isLocationMessage(messageText)) {
						LocationInfo info = MessageProtocol.fromMessage(messageText);
						if (info != null) {
							descriptor.previewText = info.getName();
							descriptor.attachmentState = ATTACHMENT_STATE_CONTAINS_LOCATION;
						}
					} else {
						descriptor.previewText = att.getText();
					}
				} else if (equalsIgnoreCase(type, "image")) {
					descriptor.attachmentState |= ATTACHMENT_STATE_CONTAINS_IMAGE;
				} else if (equalsIgnoreCase(type, "audio")) {
					descriptor.attachmentState |= ATTACHMENT_STATE_CONTAINS_AUDIO;
				} else if (equalsIgnoreCase(type, "video")) {
					descriptor.attachmentState |= ATTACHMENT_STATE_CONTAINS_VIDEO;
				}

				if ((descriptor.attachmentState != 0) && isNotBlank(descriptor.previewText)) {
					break;
				}
			}
		} else {
			descriptor.previewText = poll.getQuestion();
			descriptor.attachmentState = ATTACHMENT_STATE_CONTAINS_POLL;
		}
	}

	/**
	 * Formats the gap to now in minute steps with abbreviated units and numeric dates where a date
	 * is shown.
	 */
	private static CharSequence getRelativeMessageTime(DateTime messageTime) {
		return DateUtils.getRelativeTimeSpanString(messageTime.getMillis(), System.currentTimeMillis(),
			DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NUMERIC_DATE);
	}

	/**
	 * A party with no unread set counts as zero; the formatted text then decides whether the badge
	 * shows.
	 */
	private String getUnreadMessageCountText(String otherPartyId) {
		String text = null;
		if (unreadMsgs != null) {
			StringSet messages = unreadMsgs.get(otherPartyId);
			int numMessages = messages != null ? messages.size() : 0;
			text = NotificationFormatter.formatCount(numMessages);
		}

		return text;
	}

	/**
	 * Child views of one row, found once at inflation and kept in the row's tag.
	 */
	private class ViewHolder {

		public ImageView avatar;
		public TextView name;
		public TextView script;
		public TextView date;
		public TextView unreadMsgCount;
		public ImageView attachmentIndicator;
	}

	/**
	 * Display values cached for one position; a null field means compute it on the next bind.
	 */
	private static class Descriptor {

		public String otherPartyId;
		public String otherPartyName;
		public boolean isGroup;
		public CharSequence time;
		public String previewText;
		public int attachmentState;
		public String unreadMsgCount;
	}
}
