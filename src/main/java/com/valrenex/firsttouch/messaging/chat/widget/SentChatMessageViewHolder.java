/*
 * Binds a chat message the user has sent into a recycled row. The row shows the text body and a
 * like-status line, each hidden when blank. A read marker goes on the base holder's time text. Up
 * to four attachment previews appear, with a view-all button for any extra. Each path sets every
 * visibility, so values from a previously bound message do not remain.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentChatMessage;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SentChatMessageViewHolder extends MessageViewHolder {

    public final View viewAllButton;

    private final TextView text;
    private final TextView likeStatusText;
    private final View previewGrid;
    /**
     * Four preview slots. Their count is the limit for both the view-all check and the fill loop.
     */
    public final MediaAttachmentPreview[] previews;

    public SentChatMessageViewHolder(@NonNull View itemView) {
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
        viewAllButton.setFocusable(false);
        // With both focus flags off, the button does not take focus from the row.
        viewAllButton.setFocusableInTouchMode(false);
    }

    @Override
    public void bind(@NonNull BaseMessage message) {
        super.bind(message);

        if (message instanceof SentChatMessage) {
            String content = ((SentChatMessage) message).getText();
            if (StringUtils.isNotBlank(content)) {
                text.setText(content);
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

            // Like status text
            content = ((SentChatMessage) message).getLikeStatus();
            // Unlike in the received holder, the like line here gets only text and no thumb
            // drawable.
            if (StringUtils.isNotBlank(content)) {
                likeStatusText.setText(content);
                likeStatusText.setVisibility(View.VISIBLE);
            } else {
                likeStatusText.setVisibility(View.GONE);
            }

            // The right-hand drawable of the time text is a double tick when isRead is true and a
            // single tick otherwise. The zeros leave the other three sides empty.
            getTimeText().setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    ((SentChatMessage) message).isRead() ? R.drawable.tick_double : R.drawable.tick_single, 0);

            final List<MessageAttachment> atts = ((SentChatMessage) message).getAttachments();
            // With no attachments, both the grid and the button are hidden.
            if (atts.isEmpty()) {
                previewGrid.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } else {
                previewGrid.setVisibility(View.VISIBLE);
                // The button shows only past four attachments: 5 attachments show it, exactly 4 do
                // not.
                viewAllButton.setVisibility(atts.size() > previews.length ? View.VISIBLE : View.GONE);

                final int count = Math.min(atts.size(), previews.length);
                for (int i = 0; i < count; i++) {
                    final MessageAttachment attachment = atts.get(i);

                    previews[i].setVisibility(View.VISIBLE);
                    previews[i].setMediaType(attachment.getMediaType());
                    previews[i].setPreview(attachment.getPreviewFileName());
                    previews[i].setDuration(attachment.getDuration());

                    previews[i].showProgress(false);
                }

                // Hides the slots left over after the fill loop, so a row reused from a message
                // with more attachments shows none of the old previews.
                for (int i = count; i < previews.length; i++) {
                    previews[i].setVisibility(View.GONE);
                }
            }

        }
    }
}
