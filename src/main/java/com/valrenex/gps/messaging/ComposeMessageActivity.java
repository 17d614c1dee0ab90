package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.media.RecordVideoActivity;
import com.valrenex.tokknox.media.RecordVoiceActivity;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.ui.AddAttachmentDialog;
import com.valrenex.tokknox.messaging.ui.MessageComposerFragment;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.MediaUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that host a MessageComposerFragment. It is the OutBox the composer sends to
 * and keeps the OutBox listeners, and it is the AddAttachmentDialog listener: it starts the
 * recorder, camera or picker for the chosen source and hands the result to the composer fragment.
 * Subclasses decide where a composed message goes in addNewMessage.
 */
public abstract class ComposeMessageActivity extends TokKnoxInjectedActivity
		implements OutBox, AddAttachmentDialog.OnSourceSelectedListener {

	private static final String TAG = "ComposeMsgActivity";

	private static final String STATE_KEY_PHOTO_FILE = "StateKey.photoFile";

	// Subclasses use their own request codes (NewChatActivity uses 10) and pass every other code
	// to super.onActivityResult, so these must stay clear of theirs.
	private static final int ACTIVITY_REQ_RECORD_VOICE = 1;

	private static final int ACTIVITY_REQ_RECORD_VIDEO = 2;

	private static final int ACTIVITY_REQ_TAKE_PHOTO = 3;

	private static final int ACTIVITY_REQ_PICK_FROM_GALLERY = 4;

	private final List<OnNewMessageAddedListener> newMsgAddedListeners = new ArrayList<>();

	private final List<OnNewMessageSentListener> newMsgSentListeners = new ArrayList<>();

	/**
	 * The file the camera writes the photo to. The camera returns no data when it is given an
	 * output file, so the path is kept, across recreation too, until the result arrives.
	 */
	private String photoFile;

	/**
	 * Returns the composer whose attachments are added from the activity results.
	 */
	protected abstract MessageComposerFragment getMessageComposerFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			photoFile = savedInstanceState.getString(STATE_KEY_PHOTO_FILE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (photoFile != null) {
			outState.putString(STATE_KEY_PHOTO_FILE, photoFile);
		}
	}

	@Override
	public void addOnNewMessageAddedListener(OnNewMessageAddedListener listener) {
		if (!newMsgAddedListeners.contains(listener)) {
			newMsgAddedListeners.add(listener);
		}
	}

	@Override
	public void removeOnNewMessageAddedListener(OnNewMessageAddedListener listener) {
		newMsgAddedListeners.remove(listener);
	}

	@Override
	public void addOnNewMessageSentListener(OnNewMessageSentListener listener) {
		if (!newMsgSentListeners.contains(listener)) {
			newMsgSentListeners.add(listener);
		}
	}

	@Override
	public void removeOnNewMessageSentListener(OnNewMessageSentListener listener) {
		newMsgSentListeners.remove(listener);
	}

	/**
	 * Tells the listeners that a message was queued. Its id is the placeholder id that
	 * notifyNewMessageSent later reports.
	 */
	protected void notifyNewMessageAdded(@NonNull Message message) {
		// A copy is walked, so a listener may remove itself in its callback.
		for (OnNewMessageAddedListener l : new ArrayList<>(newMsgAddedListeners)) {
			l.onNewMessageAdded(this, message);
		}
	}

	/**
	 * Tells the listeners that the queued message with the given placeholder id was sent as msg.
	 */
	protected void notifyNewMessageSent(@NonNull String placeholderId, @NonNull Message msg) {
		for (OnNewMessageSentListener l : new ArrayList<>(newMsgSentListeners)) {
			l.onNewMessageSent(this, placeholderId, msg);
		}
	}

	@Override
	public void onSourceSelected(AddAttachmentDialog dialog, int source) {
		switch (source) {
		case SOURCE_VOICE:
			startActivityForResult(new Intent(this, RecordVoiceActivity.class), 
					ACTIVITY_REQ_RECORD_VOICE);
			break;

		case SOURCE_VIDEO:
			// Without an output file extra the recorder picks its own file under Movies.
			startActivityForResult(new Intent(this, RecordVideoActivity.class), 
					ACTIVITY_REQ_RECORD_VIDEO);
			break;

		case SOURCE_PHOTO:
			takePhoto();
			break;

		case SOURCE_GALLERY:
			// The composer takes images and videos only, and tells the user about any other type.
			Intent intent = new MediaUtils.MediaPickerIntentBuilder().build()
					.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
			startActivityForResult(intent, ACTIVITY_REQ_PICK_FROM_GALLERY);
			break;

		default:
			TokKnoxLog.w(TAG, "Unknown attachment source %d", source);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQ_RECORD_VOICE:
			if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
				getMessageComposerFragment().addAudioAttachment(data.getData(), 
						data.getStringExtra(RecordVoiceActivity.INTENT_KEY_FORMAT), 
						data.getLongExtra(RecordVoiceActivity.INTENT_KEY_DURATION_MS, 0L));
			}
			break;

		case ACTIVITY_REQ_RECORD_VIDEO:
			if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
				getMessageComposerFragment().addVideoAttachment(data.getData());
			}
			break;

		case ACTIVITY_REQ_TAKE_PHOTO:
			if (photoFile != null) {
				// When the camera is cancelled, the empty file made for it is deleted.
				if (Activity.RESULT_OK == resultCode) {
					getMessageComposerFragment().addImageAttachment(Uri.fromFile(new File(photoFile)));
				} else if (!new File(photoFile).delete()) {
					TokKnoxLog.w(TAG, "Failed to delete unused photo file %s", photoFile);
				}
				photoFile = null;
			}
			break;

		case ACTIVITY_REQ_PICK_FROM_GALLERY:
			if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
				getMessageComposerFragment().addGalleryAttachment(data.getData());
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void takePhoto() {
		// The photo goes to a temporary file; the image attachment request makes its own copy.
		File dir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);
		File file = null;
		if (dir != null) {
			try {
				file = File.createTempFile("camera", ".jpg", dir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (file == null) {
			ProgressUtils.showError(this, R.string.error_msg_access_temp_dir);
			return;
		}

		photoFile = file.getAbsolutePath();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), ACTIVITY_REQ_TAKE_PHOTO);
	}

}
