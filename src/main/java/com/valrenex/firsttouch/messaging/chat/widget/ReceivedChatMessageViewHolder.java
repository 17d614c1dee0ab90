/*
 * Binds a received chat message into a recycled row. The parent bind first sets the sender avatar
 * and name. This class then shows or hides the text body and the like-status line, which carries a
 * filled or outlined thumb icon. It also fills a grid of up to four attachment previews, with a
 * view-all button for any extra attachments. Each path sets the visibility of every view this
 * class owns, so nothing from the message last bound to this holder stays on screen.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedChatMessage;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReceivedChatMessageViewHolder extends ReceivedMessageViewHolder {

    /**
     * Public, like previews, so code outside the holder can reach it. It is shown only when the
     * message has more attachments than there are preview slots.
     */
    public final View viewAllButton;

    private final TextView text;
    private final TextView likeStatusText;
    private final View previewGrid;
    /**
     * Four fixed slots, filled in grid order. The length of this array is the cap that bind uses.
     */
    public final MediaAttachmentPreview[] previews;

    public ReceivedChatMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.messageText);
        likeStatusText = (TextView) itemView.findViewById(R.id.likeStatus);

        previewGrid = itemView.findViewById(R.id.previewGrid);
        previews = new MediaAttachmentPreview[4];
        previews[0] = (MediaAttachmentPreview) previewGrid.findViewById(R.id.attachment1);
        previews[1] = (MediaAttachmentPreview) previewGrid.findViewById(R.id.attachment2);
        previews[2] = (MediaAttachmentPreview) previewGrid.findViewById(R.id.attachment3);
        previews[3] = (MediaAttachmentPreview) previewGrid.findViewById(R.id.attachment4);

        viewAllButton = itemView.findViewById(R.id.viewAllButton);
        // With both focus flags off, the button does not take focus from the row it sits in.
        viewAllButton.setFocusable(false);
        viewAllButton.setFocusableInTouchMode(false);
    }

    @Override
    public void bind(@NonNull BaseMessage message) {
        // The parent bind runs first and sets the avatar and sender name. Everything below applies
        // only to a ReceivedChatMessage; any other message type leaves these views as they were.
        super.bind(message);

        if (message instanceof ReceivedChatMessage) {
            String content = ((ReceivedChatMessage) message).getText();
            // Blank means null, empty or whitespace-only. In that case the view is set to GONE, so
            // stale text is not left showing.
            if (StringUtils.isNotBlank(content)) {
                text.setText(content);
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

            // Like status text
            content = ((ReceivedChatMessage) message).getLikeStatus();
            if (StringUtils.isNotBlank(content)) {
                likeStatusText.setText(content);
                // Sets only the left drawable: a filled thumb when the message is liked, an
                // outline otherwise. The zeros clear the top, right and bottom slots.
                likeStatusText.setCompoundDrawablesWithIntrinsicBounds(
                        ((ReceivedChatMessage) message).isLiked() ? R.drawable.ic_thumb_up_primary500_16dp : R.drawable.ic_thumb_up_outline_primary500_16dp,
                        0, 0, 0);
                likeStatusText.setVisibility(View.VISIBLE);
            } else {
                likeStatusText.setVisibility(View.GONE);
            }

            List<MessageAttachment> atts = ((ReceivedChatMessage) message).getAttachments();
            if (atts.isEmpty()) {
                previewGrid.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } else {
                previewGrid.setVisibility(View.VISIBLE);
                // Example: 6 attachments with 4 slots shows the button, gives a count of 4, and
                // the hiding loop runs zero times. With 2 attachments the button is hidden, slots
                // 0 and 1 are filled, and slots 2 and 3 are hidden.
                viewAllButton.setVisibility(atts.size() > previews.length ? View.VISIBLE : View.GONE);

                final int count = Math.min(atts.size(), previews.length);
                for (int i = 0; i < count; i++) {
                    final MessageAttachment attachment = atts.get(i);

                    previews[i].setVisibility(View.VISIBLE);
                    previews[i].setMediaType(attachment.getMediaType());
                    previews[i].setPreview(attachment.getPreviewFileName());
                    previews[i].setDuration(attachment.getDuration());

                    // Turns progress off for each filled slot, whatever an earlier binding set.
                    previews[i].showProgress(false);
                }

                for (int i = count; i < previews.length; i++) {
                    previews[i].setVisibility(View.GONE);
                }
            }
        }
    }
}
