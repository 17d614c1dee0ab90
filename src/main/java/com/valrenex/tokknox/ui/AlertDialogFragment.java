/*
 * Shows an AlertDialog whose title, message and up to three buttons are given as string resource
 * ids. newInstance validates the ids and stores them in the fragment arguments, and onCreate reads
 * them back into fields. createBuilder then adds only the parts whose ids are present. Button
 * clicks go to an OnClickListener set by setListener or, failing that, taken from the host
 * activity in onAttach. Subclasses can reuse createArguments and extend createBuilder.
 */
package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

public class AlertDialogFragment extends AppCompatDialogFragment {

	public static AlertDialogFragment newInstance(int titleResId, int msgResId, int posBtnResId, int neuBtnResId,
			int negBtnResId) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(createArguments(titleResId, msgResId, posBtnResId, neuBtnResId, negBtnResId));
		return fragment;
	}

	protected static Bundle createArguments(int titleResId, int msgResId, int posBtnResId, int neuBtnResId,
			int negBtnResId) {
		// A message and at least one button are required; for example ids (title, msg, 0, 0, 0)
		// throw, because button ids of zero or less count as absent.
		if (msgResId <= 0) {
			throw new IllegalArgumentException("Must supply the dialog message resource ID");
		}
		if (posBtnResId <= 0 && neuBtnResId <= 0 && negBtnResId <= 0) {
			throw new IllegalArgumentException(
					"Must supply at least one of the positive, neutral or negative button text resource ID");
		}
		Bundle args = new Bundle();
		args.putInt(ARGS_KEY_TITLE_RES_ID, titleResId);
		args.putInt(ARGS_KEY_MSG_RES_ID, msgResId);
		args.putInt(ARGS_KEY_POS_BTN_RES_ID, posBtnResId);
		args.putInt(ARGS_KEY_NEU_BTN_RES_ID, neuBtnResId);
		args.putInt(ARGS_KEY_NEG_BTN_RES_ID, negBtnResId);
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener set before attach wins; the activity is used only when none was set.
		if (activity instanceof OnClickListener && listener == null) {
			listener = (OnClickListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments survive recreation, so the fields are rebuilt from them each time, and a
		// missing key yields -1.
		Bundle args = getArguments();
		if (args != null) {
			titleResId = args.getInt(ARGS_KEY_TITLE_RES_ID, -1);
			msgResId = args.getInt(ARGS_KEY_MSG_RES_ID, -1);
			posBtnResId = args.getInt(ARGS_KEY_POS_BTN_RES_ID, -1);
			neuBtnResId = args.getInt(ARGS_KEY_NEU_BTN_RES_ID, -1);
			negBtnResId = args.getInt(ARGS_KEY_NEG_BTN_RES_ID, -1);
		}
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		return createBuilder(savedInstanceState).create();
	}

	protected AlertDialog.Builder createBuilder(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Ids of zero or less are treated as absent here, as in createArguments.
		if (0 < titleResId) {
			builder.setTitle(titleResId);
		}
		if (-1 != msgResId) {
			builder.setMessage(msgResId);
		}
		if (0 < posBtnResId) {
			// which is the dialog's button constant, so one listener can tell the three buttons
			// apart. Without a listener, a click only dismisses the dialog.
			builder.setPositiveButton(posBtnResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(AlertDialogFragment.this, which);
					}
				}
			});
		}
		if (0 < neuBtnResId) {
			builder.setNeutralButton(neuBtnResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(AlertDialogFragment.this, which);
					}
				}
			});
		}
		if (0 < negBtnResId) {
			builder.setNegativeButton(negBtnResId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(AlertDialogFragment.this, which);
					}
				}
			});
		}

		return builder;
	}

	public int getTitleResId() {
		return titleResId;
	}

	/**
	 * Replaces any listener, including one taken from the activity. It is not saved, so a
	 * recreated fragment falls back to the activity in onAttach.
	 */
	public void setListener(OnClickListener l) {
		this.listener = l;
	}

	private static final String ARGS_KEY_TITLE_RES_ID = "AlertDlgFrag.TitleResId";
	private static final String ARGS_KEY_MSG_RES_ID = "AlertDlgFrag.MsgResId";
	private static final String ARGS_KEY_POS_BTN_RES_ID = "AlertDlgFrag.PosBtnResId";
	private static final String ARGS_KEY_NEU_BTN_RES_ID = "AlertDlgFrag.NeuBtnResId";
	private static final String ARGS_KEY_NEG_BTN_RES_ID = "AlertDlgFrag.NegBtnResId";

	private OnClickListener listener;

	/**
	 * -1 marks a part as absent until onCreate reads the arguments, so createBuilder relies on
	 * onCreate having run first.
	 */
	protected int titleResId = -1;
	protected int msgResId = -1;
	protected int posBtnResId = -1;
	protected int neuBtnResId = -1;
	protected int negBtnResId = -1;

	public interface OnClickListener {
		void onClick(AlertDialogFragment dialog, int which);
	}
}
