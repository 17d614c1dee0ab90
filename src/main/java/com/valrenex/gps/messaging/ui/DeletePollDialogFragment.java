package com.valrenex.gps.messaging.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

/**
 * Prompts the user to confirm that they want to delete a poll.
 *
 * @see AlertDialogFragment
 */

public class DeletePollDialogFragment extends AlertDialogFragment {
  private static final String ARGS_KEY_MESSAGE_ID = "ArgsKey.messageId";

  private String messageId;


  /**
   * Creates a new instance of this class from the supplied information.
   *
   * @param messageId unique ID for the message containing the poll to be deleted; must not be
   * {@code null}
   */

  public static DeletePollDialogFragment newInstance(@NonNull String messageId) {
    Bundle args = createArguments(
        R.string.dialog_delete_poll_title,
        R.string.dialog_delete_poll_message,
        R.string.button_delete,
        -1,
        android.R.string.cancel);

    // The message ID travels in the arguments bundle so the framework can restore it when it
    // re-creates the fragment, for example after rotation.
    args.putString(ARGS_KEY_MESSAGE_ID, messageId);

    DeletePollDialogFragment frag = new DeletePollDialogFragment();
    frag.setArguments(args);

    return frag;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      messageId = args.getString(ARGS_KEY_MESSAGE_ID);
    }

    // Failing fast here means a fragment built without newInstance never reaches a dialog whose
    // confirm action would have no poll to delete.
    if (messageId == null) {
      throw new IllegalArgumentException("Missing ARGS_KEY_MESSAGE_ID in fragment arguments");
    }
  }


  /**
   * Callers read this when the positive button is handled; it is non-null once onCreate has
   * returned.
   */
  public String getMessageId() {
    return messageId;
  }

}
