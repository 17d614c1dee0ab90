package com.valrenex.gps.messaging.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.gps.library.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user vote on a poll using single or multiple choice selection.
 */

public class VoteDialogFragment extends AppCompatDialogFragment {
  private static final String ARGS_KEY_MESSAGE_ID = "ArgsKey.messageId";
  private static final String ARGS_KEY_OPTIONS = "ArgsKey.options";
  private static final String ARGS_KEY_SELECTIONS = "ArgsKey.selections";
  private static final String ARGS_KEY_ALLOW_MULTIPLE_SELECTIONS = "ArgsKey.allowMulti";

  private String messageId;
  private String[] options;
  private boolean allowMultipleSelections;
  private boolean[] selections;

  private Listener listener;


  /**
   * Creates an instance of the vote dialog using the supplied arguments.
   *
   * @param messageId unique ID for the message containing the poll being voted on; must not be
   * {@code null}
   * @param options available options for this poll; must have more than one element
   * @param selections current vote; length must match {@code options}
   * @param allowMultipleSelections {@code true} to allow multiple choice selection; otherwise,
   * {@code false} to use single choice selection
   * @return new instance of this fragment
   * @throws IllegalArgumentException if any input constraints are not satisfied
   */

  public static VoteDialogFragment newInstance(
      @NonNull String messageId,
      @NonNull String[] options,
      @NonNull boolean[] selections,
      boolean allowMultipleSelections) {

    // A poll with fewer than two options cannot be voted on, so such input is rejected before a
    // fragment exists.
    if (options.length <= 1) {
      throw new IllegalArgumentException("Must supply at least two options");
    }

    if (selections.length != options.length) {
      throw new IllegalArgumentException("Length of selections must match that of options");
    }

    Bundle args = new Bundle();
    args.putString(ARGS_KEY_MESSAGE_ID, messageId);
    args.putStringArray(ARGS_KEY_OPTIONS, options);
    args.putBooleanArray(ARGS_KEY_SELECTIONS, selections);
    args.putBoolean(ARGS_KEY_ALLOW_MULTIPLE_SELECTIONS, allowMultipleSelections);

    VoteDialogFragment frag = new VoteDialogFragment();
    frag.setArguments(args);

    return frag;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      messageId = args.getString(ARGS_KEY_MESSAGE_ID);

      options = args.getStringArray(ARGS_KEY_OPTIONS);

      allowMultipleSelections = args.getBoolean(ARGS_KEY_ALLOW_MULTIPLE_SELECTIONS);
    }

    // On first creation the selections come from the arguments; after re-creation the saved copy
    // holds the user's unconfirmed changes.
    if (savedInstanceState == null) {
      if (args != null) {
        selections = args.getBooleanArray(ARGS_KEY_SELECTIONS);
      }
    } else {
      selections = savedInstanceState.getBooleanArray(ARGS_KEY_SELECTIONS);
    }

    // These checks repeat the ones in newInstance because a fragment the framework re-creates
    // never passes through that method.
    if (StringUtils.isBlank(messageId)) {
      throw new IllegalArgumentException("Must supply message ID in fragment arguments");
    }

    if (options == null || options.length <= 1) {
      throw new IllegalArgumentException("Must supply at least two options in fragment arguments");
    }

    if (selections == null || selections.length != options.length) {
      throw new IllegalArgumentException("Length of selections must match that of options");
    }
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The array is edited in place by the click handlers, so saving it keeps partial choices
    // across configuration changes.
    outState.putBooleanArray(ARGS_KEY_SELECTIONS, selections);
  }


  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder;

    // Single choice preselects the first true entry. For example, {false, true, true} gives index
    // 1, and all false gives -1, meaning nothing is checked.
    if (!allowMultipleSelections) {
      int selected = 0;
      for (boolean b : selections) {
        if (b) {
          break;
        }
        ++selected;
      }

      builder = new AlertDialog.Builder(getActivity())
          .setTitle(R.string.dialog_vote_single_option_title)
          .setSingleChoiceItems(
              options,
              (selected >= selections.length) ? -1 : selected,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                  // Every entry is rewritten, so exactly one stays true after a tap in
                  // single-choice mode.
                  for (int i = selections.length - 1; i >= 0; --i) {
                    selections[i] = (i == position);
                  }
                }
              });
    } else {
      builder = new AlertDialog.Builder(getActivity())
          .setTitle(R.string.dialog_vote_multiple_option_title)
          .setMultiChoiceItems(
              options, selections, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position, boolean selected) {
                  selections[position] = selected;
                }
              });
    }

    return builder
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            // The listener is not saved with the fragment, so after re-creation OK does nothing
            // until setListener is called again.
            if (listener != null) {
              listener.onVote(VoteDialogFragment.this, messageId, selections);
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }


  /**
   * Call this again after the fragment is re-created; the listener is kept only in memory.
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }


  /**
   * Is used to be notified of user action taken on this dialog.
   */

  public interface Listener {
    /**
     * Called when the user finished voting on a poll.
     *
     * @param fragment fragment that generated the vote
     * @param messageId ID of the message where this vote took place
     * @param selections selected options; indices correspond to the options parameter of {@link
     * VoteDialogFragment#newInstance(String, String[], boolean[], boolean)}
     */

    void onVote(@NonNull VoteDialogFragment fragment, @NonNull String messageId,
        boolean[] selections);
  }

}
