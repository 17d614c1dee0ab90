package com.valrenex.gps.messaging.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

/**
 * Prompts the user to confirm that they want to end a poll.
 *
 * @see AlertDialogFragment
 */

public class EndPollDialogFragment extends AlertDialogFragment {
  private static final String ARGS_KEY_MESSAGE_ID = "ArgsKey.messageId";

  private String messageId;


  /**
   * Creates a new instance of this class from the supplied information.
   *
   * @param messageId unique ID for the message containing the poll to be ended; must not be
   * {@code null}
   */

  public static EndPollDialogFragment newInstance(@NonNull String messageId) {
    Bundle args = createArguments(
        R.string.dialog_end_poll_title,
        R.string.dialog_end_poll_message,
        R.string.action_end,
        -1,
        android.R.string.cancel);

    // Stored in the arguments rather than a field alone, so the ID survives re-creation of the
    // fragment by the framework.
    args.putString(ARGS_KEY_MESSAGE_ID, messageId);

    EndPollDialogFragment frag = new EndPollDialogFragment();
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

    // A fragment created without newInstance fails here, so the end action is never confirmed
    // against a missing message.
    if (messageId == null) {
      throw new IllegalArgumentException("Missing ARGS_KEY_MESSAGE_ID in fragment arguments");
    }
  }


  /**
   * Non-null after onCreate; callers use it to find which poll to end.
   */
  public String getMessageId() {
    return messageId;
  }

}
