/*
 * Lists what a chat presenter can ask of the screen: showing messages, progress and errors,
 * updating single rows by position, driving message selection and its actions, and opening
 * attachments, poll votes and confirmations.
 */
package com.valrenex.firsttouch.messaging.chat;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.tokknox.messaging.model.Message;

import java.util.List;

public interface ChatView {
    void showProgress(boolean show, @Nullable String message);

    void showError(@NonNull String message, @Nullable Throwable error);

    void setMessages(@NonNull List<BaseMessage> messages);

    void playNotificationTone();

    /**
     * Positions index the displayed message list, so one row can change without setMessages
     * replacing the whole list.
     */
    void notifyMessageRemoved(int position);

    void notifyMessageUpdated(int position, @NonNull BaseMessage message);

    void updateSelectedCountText(@NonNull String text);

    void setMessageSelected(int position, boolean selected);

    void displayAttachments(@NonNull List<MessageAttachment> attachments);

    void updateSelectionActions(@NonNull SelectionActions actions);

    void enableMessageSelection(boolean enable);

    void displayAttachment(@NonNull Uri file, @NonNull String mediaType);

    void showLoadMoreButton(boolean show);

    /**
     * Both confirmation requests carry a message id, the same kind of value
     * ChatPresenter.onEndPoll and onDeletePoll take.
     */
    void askForEndPollConfirmation(@NonNull String messageId);

    void askForDeletePollConfirmation(@NonNull String messageId);

    /**
     * The description and selection arrays run in parallel, one entry per poll option.
     */
    void displayVoteView(@NonNull String messageId, @NonNull String[] optionDescriptions, @NonNull boolean[] selections, boolean allowMultipleSelections);

    void showMessageInfo(@NonNull Message message);

    void displayPollOptionImage(@Nullable String previewFileName, @Nullable String imageFileName);

    void showDownloadingMessage(@NonNull String message);

    void displayMessageCopyStatus(@NonNull String message);

    void showResult(@NonNull String result);
}
