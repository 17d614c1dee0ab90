/*
 * Defines the calls a chat screen makes into its presenter: setters that supply the view, the
 * OutBox, the other party's id and whether the chat is a group, followed by one callback per user
 * action.
 */
package com.valrenex.firsttouch.messaging.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.messaging.model.OutBox;

public interface ChatPresenter {
    void setView(@NonNull ChatView view);

    void setOutBox(@NonNull OutBox outBox);

    void setOtherPartyId(@NonNull String otherPartyId);

    void setIsGroupChat(boolean isGroupChat);

    @Nullable
    SelectionActions getSelectionActions();

    /**
     * Click callbacks identify a message by its position in the view's message list, and an
     * attachment or poll option by its index inside that message.
     */
    void onAttachmentPreviewClicked(@NonNull ChatView view, int messageIndex, int attachmentIndex);

    void onViewAllAttachmentsButtonClicked(@NonNull ChatView view, int messageIndex);

    void onPollOptionClicked(@NonNull ChatView view, int messageIndex, int optionIndex);

    void onMessageClicked(@NonNull ChatView view, int messageIndex);

    void onMessageLongClicked(@NonNull ChatView view, int messageIndex);

    void onMessageAction(@NonNull ChatView view, MessageAction action);

    void onCancelSelection(@NonNull ChatView view);

    void onVoteButtonClicked(@NonNull ChatView view, int messageIndex);

    /**
     * The action methods onVote, onEndPoll and onDeletePoll take a message id rather than a
     * position; selections holds one flag per poll option, like the array given to
     * ChatView.displayVoteView.
     */
    void onVote(@NonNull ChatView view, @NonNull String messageId, @NonNull boolean[] selections);

    void onEndPollButtonClicked(@NonNull ChatView view, int messageIndex);

    void onEndPoll(@NonNull ChatView view, @NonNull String messageId);

    void onDeletePollButtonClicked(@NonNull ChatView view, int messageIndex);

    void onDeletePoll(@NonNull ChatView view, @NonNull String messageId);

    void onLoadMoreButtonClicked(@NonNull ChatView view);
}
