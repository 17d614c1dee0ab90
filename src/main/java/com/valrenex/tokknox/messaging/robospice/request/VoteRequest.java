package com.valrenex.tokknox.messaging.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.PollOption;

import java.util.List;

/**
 * Record the vote of a user on the poll of a message.
 * 
 */
public class VoteRequest extends BasePollRequest {
	
	/**
	 * The selections to make.
	 */
	private final boolean[] selections;
	
	/**
	 * The ID of the user making the vote.
	 */
	private final String userId;

	/**
	 * Vote on the poll question of the message with the given ID.
	 * 
	 * @param messageId
	 *            The ID of the message to vote for. Must NOT be null.
	 * @param userId
	 *            The ID of the user making the vote. Must NOT be null.
	 *  @param selections
	 *            The selections to mark. Must NOT be null. The selection is
	 *            true if the option at the same index of the message must be
	 *            marked for this user, false otherwise.
	 */
	public VoteRequest(@NonNull String messageId, @NonNull String userId, @NonNull boolean[] selections) {
		super(messageId);
		// Polls need at least two options. A length of 0 or 1 is rejected, while a null array
		// throws NullPointerException.
		if (selections.length <= 1) {
			throw new IllegalArgumentException(
					"Must have at least two options in selections");
		}
		this.selections = selections;
		this.userId = userId;
	}

	@Override
	protected void updateMessageInfo(@NonNull Message.Info info) {
		List<PollOption> options = info.getPoll().getOptions();
		// All of this user's earlier votes are withdrawn first, so the selections fully replace
		// the previous vote.
		for (PollOption op : options) {
			op.withdrawVote(userId);
		}
		// Only indices present in both the selections and the options are used. Extra selections
		// or extra options are ignored.
		for (int i = Math.min(selections.length, options.size()) - 1; i >= 0; i--) {
			if (selections[i]) {
				options.get(i).vote(userId);
			}
		}
	}

}
