/*
 * Starts a new conversation. The user picks recipients through a contact-list activity, may type a
 * subject, and composes a message. With one recipient and a blank subject, the message goes
 * straight to that user. With more recipients, or with a subject, an ad hoc group is created first
 * through the user SpiceManager, and the message is then sent to that group through the messaging
 * SpiceManager. Cache keys of in-flight requests are kept in instance state, so onStart can
 * reattach listeners after recreation. When the message succeeds, the chat's id, name and group
 * flag are returned to the caller and the activity finishes.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewMessageRequest;
import com.valrenex.tokknox.messaging.ui.MessageComposerFragment;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.AddGroupRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NewChatActivity extends ComposeMessageActivity {

	private static final String TAG = "NewChatActivity"; 
	
	protected static final String STATE_KEY_MEMBERS = "StateKey.members";
	
	private static final String STATE_KEY_NEW_MESSAGE_ATTACHMENTS = "StateKey.newMsgAtts";
	
	private static final String STATE_KEY_ADD_GROUP_REQ_CACHE_KEY = "StateKey.addGroupReqCacheKey";
	
	private static final String STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY = "StateKey.newMsgReqCacheKey";
	
	private static final String STATE_KEY_NEW_GROUP_ID = "StateKey.newGroupId";
	
	/**
	 * Request code matched in onActivityResult to pick up the contact selection.
	 */
	protected static final int ACTIVITY_REQ_ADD_MEMBER = 10;
	
	protected TextView toLabel;
	
	protected TextView toText;
	
	protected NonEmptyEditText subjectEditText;
	
	protected ImageButton addMemberBtn;
	
	/**
	 * Chosen recipients; null or empty means none yet, and for a one-on-one chat the member at
	 * index 0 is the recipient.
	 */
	protected UsersList members;
	
	/**
	 * Message content held between composing and sendChatMessage, because the group request
	 * finishes asynchronously first; dropped on any failure.
	 */
	private List<Attachment> attachments;
	
	/**
	 * Group requests and message requests go through separate services, so each has its own
	 * manager; both start in onStart and stop in onStop.
	 */
	private SpiceManager userSpiceMgr = new SpiceManager(UserApiService.class);
	
	private SpiceManager msgSpiceMgr = new SpiceManager(MessagingApiService.class);
	
	private PendingRequestListener<Group> addGroupReqListener;
	
	/**
	 * Non-null only while a group request may be pending or its result is still unread in the
	 * cache.
	 */
	private String addGroupReqCacheKey;
	
	private PendingRequestListener<Message> newMsgReqListener;
	
	/**
	 * Non-null only while a message request may be pending or its result is still unread in the
	 * cache.
	 */
	private String newMsgReqCacheKey;
	
	/**
	 * Id of the group created for this chat; it is both the message target and the returned chat
	 * id.
	 */
	private String newGroupId;
	
	private boolean groupChat;
	
	private String subject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_chat);
		
		setUpAppBar(R.id.appBar);
		
		// Restores recipients, attachments, pending-request keys and chat type, so a request
		// started before recreation can be resumed in onStart.
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(STATE_KEY_MEMBERS);
			if (json != null) {
				members = GsonFactory.obtain().fromJson(json, UsersList.class);
			}
			
			json = savedInstanceState.getString(STATE_KEY_NEW_MESSAGE_ATTACHMENTS);
			if (json != null) {
				Type t = new TypeToken<List<Attachment>>(){}.getType();
				attachments = GsonFactory.obtain().fromJson(json, t);
			}
			
			addGroupReqCacheKey = savedInstanceState.getString(STATE_KEY_ADD_GROUP_REQ_CACHE_KEY);
			newMsgReqCacheKey = savedInstanceState.getString(STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY);
			newGroupId = savedInstanceState.getString(STATE_KEY_NEW_GROUP_ID);
			groupChat = savedInstanceState.getBoolean("FragArgKeys.Chat.IsGroup");
			subject = savedInstanceState.getString("FragArgKeys.Chat.Name");
		}
		
		toText = (TextView) findViewById(R.id.toText);
		toLabel = (TextView) findViewById(R.id.toLabel);
		
		// Runs after both views are found and after members is restored, so restored recipients
		// show at once.
		updateToText();
		
		subjectEditText = (NonEmptyEditText) findViewById(R.id.subjectText);
		
		addMemberBtn = (ImageButton) findViewById(R.id.addMemberBtn);
		addMemberBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startContactListActivity();				
			}
		});
		
		addGroupReqListener = new PendingRequestListener<Group>() {
			
			@Override
			public void onRequestSuccess(Group result) {
				// A null result means the key was found but nothing was cached under it, so the
				// listener falls through to onRequestFailure.
				if (result != null) {
					Future<?> future = userSpiceMgr
							.removeDataFromCache(Group.class, addGroupReqCacheKey);
					addGroupReqCacheKey = null;
					
					ProgressUtils.dismissProgressDialog(NewChatActivity.this);
					
					// New chat group created successfully
					newGroupId = result.getId();
					// newGroupId must be assigned before this call, because sendChatMessage
					// addresses the group by it.
					sendChatMessage();
					
					// Waits for the cache removal only after the message request is launched, so
					// the send is not held up.
					try {
						future.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					TokKnoxLog.w(TAG, 
							"Cache key %s found for api request but result not found. Treat as error.", 
							addGroupReqCacheKey);
					onRequestFailure(null);
				}
			}
			
			@Override
			public void onRequestNotFound() {
				// The request is no longer pending, for example because it finished while the
				// activity was stopped. Its stored result is read back into this same listener; if
				// nothing was stored, onRequestSuccess gets null and reports an error.
				userSpiceMgr.getFromCache(Group.class, addGroupReqCacheKey, 
						0L, this);
			}
			
			@Override
			public void onRequestFailure(SpiceException e) {
				Future<?> future = userSpiceMgr
						.removeDataFromCache(Group.class, addGroupReqCacheKey);
				addGroupReqCacheKey = null;
				
				ProgressUtils.dismissProgressDialog(NewChatActivity.this);
				
				// Dropping the attachments keeps a failed send from being saved and restored.
				attachments = null;
				
				if (e != null) {
					e.printStackTrace();
				}
				
				// e is null when this is reached from the null-result branch above.
				ProgressUtils.showErrorToast(NewChatActivity.this, e, 
						R.string.error_msg_new_chat);
				
				try {
					future.get();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		
		// Same recovery pattern as the group listener, but success ends the flow through
		// onChatCreated.
		newMsgReqListener = new PendingRequestListener<Message>() {
			
			@Override
			public void onRequestSuccess(Message result) {
				if (result != null) {
					Future<?> future = msgSpiceMgr
							.removeDataFromCache(Message.class, newMsgReqCacheKey);
					newMsgReqCacheKey = null;
					
					ProgressUtils.dismissProgressDialog(NewChatActivity.this);
					
					// New chat message is sent successfully.
					onChatCreated();
					
					try {
						future.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					TokKnoxLog.w(TAG, 
							"Cache key %s found for api request but result not found. Treat as error.", 
							newMsgReqCacheKey);
					onRequestFailure(null);
				}
			}
			
			@Override
			public void onRequestNotFound() {
				msgSpiceMgr.getFromCache(Message.class, newMsgReqCacheKey, 
						0L, this);
			}
			
			@Override
			public void onRequestFailure(SpiceException e) {
				Future<?> future = msgSpiceMgr
						.removeDataFromCache(Message.class, newMsgReqCacheKey);
				newMsgReqCacheKey = null;
				
				ProgressUtils.dismissProgressDialog(NewChatActivity.this);
				
				attachments = null;
				
				if (e != null) {
					e.printStackTrace();
				}
				
				ProgressUtils.showErrorToast(NewChatActivity.this, e, 
						R.string.error_msg_new_chat);
				
				try {
					future.get();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(members != null) {
			outState.putString(STATE_KEY_MEMBERS, 
					GsonFactory.obtain().toJson(members));
		}
		
		// Attachments are saved only when non-empty, so an empty list is restored as null.
		if (attachments != null && attachments.size() > 0) {
			outState.putString(STATE_KEY_NEW_MESSAGE_ATTACHMENTS, 
					GsonFactory.obtain().toJson(attachments));
		}
		
		if (newGroupId != null) {
			outState.putString(STATE_KEY_NEW_GROUP_ID, newGroupId);
		}
		
		if (addGroupReqCacheKey != null) {
			outState.putString(STATE_KEY_ADD_GROUP_REQ_CACHE_KEY, 
					addGroupReqCacheKey);
		}
		
		if (newMsgReqCacheKey != null) {
			outState.putString(STATE_KEY_NEW_MESSAGE_REQ_CACHE_KEY, 
					newMsgReqCacheKey);
		}
		
		// groupChat and subject are always written; subject is null when no group was requested.
		outState.putBoolean("FragArgKeys.Chat.IsGroup", groupChat);
		outState.putString("FragArgKeys.Chat.Name", subject);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		userSpiceMgr.start(this);
		msgSpiceMgr.start(this);
		
		// At most one request is live at a time. A group success clears addGroupReqCacheKey before
		// sendChatMessage sets newMsgReqCacheKey, so the group key is checked first.
		if (addGroupReqCacheKey != null) {
			userSpiceMgr.addListenerIfPending(Group.class, addGroupReqCacheKey, 
					addGroupReqListener);
		} else if (newMsgReqCacheKey != null) {
			msgSpiceMgr.addListenerIfPending(Message.class, newMsgReqCacheKey, 
					newMsgReqListener);
		}
	}

	@Override
	protected void onStop() {
		// Listeners detach here; requests still running are found again through the saved cache
		// keys in onStart.
		msgSpiceMgr.shouldStop();
		userSpiceMgr.shouldStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQ_ADD_MEMBER:
			if (Activity.RESULT_OK == resultCode) {
				// On RESULT_OK the intent must carry the selection. It replaces members as a whole
				// rather than adding to it.
				String json = data.getStringExtra(
						"FragArgKeys.ContactListSelectedContacts");
				
				members = GsonFactory.obtain().fromJson(json, UsersList.class);
				updateToText();
				
				// Clears the warning icon that addNewMessage sets when there are no recipients.
				toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void updateToText() {
		if (members == null || members.size() == 0) {
			toText.setText(null);
			toLabel.setText(R.string.fragment_new_group_to_label_without_members);
		} else {
			StringBuilder sb = new StringBuilder();
			
			for (User member : members) {
				sb.append(UserFormatter.formatName(member)).append(", ");
			}
			
			// Removes the trailing separator, e.g. "Ann, Bob, " becomes "Ann, Bob".
			sb.delete(sb.length()-2, sb.length());
			toText.setText(sb.toString());
			toLabel.setText(R.string.fragment_new_group_to_label);
		}
	}

	private void startContactListActivity() {
		Intent intent;
		// The contact list activity is named by a string resource and loaded by reflection; an
		// unknown name is logged and nothing opens.
		String clazzName = getString(R.string.appconfig_contacts_list_activity_class);
		try {
			intent = new Intent(this, Class.forName(clazzName));
		} catch (ClassNotFoundException e) {
			TokKnoxLog.e(TAG, 
					"Class %s specified in config \"appconfig_contacts_list_activity_class\" not found!", 
					clazzName);
			return;
		}
		
		intent.putExtra("FragArgKeys.ContactListShowGroups", false);
		intent.putExtra("FragArgKeys.ContactListEnableSelection", true);
		intent.putExtra("FragArgKeys.ContactListExcludeMyself", true);
		intent.putExtra("FragArgKeys.ContactListOnlyRegisteredUsers", true);
		
		// Passes the current recipients' ids so the list opens with them preselected.
		if (members != null && members.size() > 0) {
			ArrayList<String> ids = new ArrayList<String>(members.size());
			for (User member : members) {
				ids.add(member.getUserId());
			}
			
			// Selected contacts
			intent.putExtra("FragArgKeys.ContactListSelectedContacts", ids);
		}
		
		startActivityForResult(intent, ACTIVITY_REQ_ADD_MEMBER);
	}

	/**
	 * Callers must ensure members is non-empty, since every member's id goes into the new group.
	 */
	private void createChatGroup(String subject) {
		groupChat = true;
		this.subject = subject;
		
		ProgressUtils.showProgressDialog(NewChatActivity.this, 
				R.string.progress_msg_new_chat);
		
		Set<String> memberIds = new StringSet();
		for (User u : members) {
			memberIds.add(u.getUserId());
		}
		
		// The key is fixed, so any result left from an earlier attempt is removed first, waiting
		// up to one second. Otherwise onRequestNotFound could read back an old group.
		addGroupReqCacheKey = "NewGroupChat";
		Future<?> future = userSpiceMgr.removeDataFromCache(
				Group.class, addGroupReqCacheKey);
		try {
			future.get(1, TimeUnit.SECONDS);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The result is stored under addGroupReqCacheKey, which lets onRequestNotFound recover it
		// after the activity restarts.
		userSpiceMgr.execute(new AddGroupRequest(subject, "adhoc", memberIds), 
				addGroupReqCacheKey, -1L, 
				addGroupReqListener);
	}
	
	private void sendChatMessage() {
		newMsgReqCacheKey = CacheKeyUtils.generateFromCurrentTime(
				"NewMessage");
		// Clears any entry already under the new key, waiting at most one second, before the
		// request stores its result there.
		Future<?> future = msgSpiceMgr.removeDataFromCache(
				Message.class, newMsgReqCacheKey);
		try {
			future.get(1, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A group chat targets newGroupId; otherwise the message goes to the single member at
		// index 0.
		if (groupChat) {
			msgSpiceMgr.execute(NewMessageRequest.newMessageToGroup(newGroupId, 
					attachments), newMsgReqCacheKey, -1L, 
					newMsgReqListener);
		} else {
			msgSpiceMgr.execute(NewMessageRequest.newMessageToUser(members.get(0).getUserId(),
					attachments), newMsgReqCacheKey, -1L, 
					newMsgReqListener);
		}
	}
	
	private void onChatCreated() {
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("FragArgKeys.Chat.IsGroup", groupChat);
		
		// A group chat returns the group id and the typed subject; a direct chat returns the
		// recipient's user id and formatted name.
		if (groupChat) {
			resultIntent.putExtra("FragArgKeys.Chat.OtherPartyId", newGroupId);
			resultIntent.putExtra("FragArgKeys.Chat.Name", subject);
		} else {
			resultIntent.putExtra("FragArgKeys.Chat.OtherPartyId", members.get(0).getUserId());
			resultIntent.putExtra("FragArgKeys.Chat.Name", UserFormatter.formatName(members.get(0)));
		}
		
		setResult(Activity.RESULT_OK, resultIntent);
		
		finish();
	}

	@Override
	protected MessageComposerFragment getMessageComposerFragment() {
		return (MessageComposerFragment) getSupportFragmentManager().findFragmentById(R.id.composer);
	}

	/**
	 * Returns false when no request was started. Traced: zero members shows a warning icon and
	 * returns false. Three members with a subject that fails validation return false. One member
	 * with a blank subject sends directly. One member with subject "Trip" creates a group named
	 * "Trip".
	 */
	@Override
	public boolean addNewMessage(List<Attachment> attachments) {
		boolean proceeding = true;
		
		if (members == null || members.size() == 0) {
			toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangular_warning, 0);
			proceeding = false;
		} else {
			// Count number of recipients
			if (members.size() > 1) {
				// more than one members, group chat
				String s = subjectEditText.validate();
				if (s != null) {
					// Stored before createChatGroup, because the message is sent later from the
					// group listener.
					this.attachments = attachments;
					
					createChatGroup(s);
				} else {
					proceeding = false;
				}
			} else {
				// Single member
				this.attachments = attachments;
				
				// Unlike the group case, the subject is optional here and is only trimmed, not
				// validated.
				String s = subjectEditText.getText().toString().trim();
				if (StringUtils.isBlank(s)) {
					// Without subject for one-on-one conversation
					groupChat = false;
					ProgressUtils.showProgressDialog(NewChatActivity.this, 
							R.string.progress_msg_new_chat);
					
					sendChatMessage();
				} else {
					// With subject, treat as group chat
					createChatGroup(s);
				}
			}
		}

		return proceeding;
	}
	
}
