/*
 * Binds a chat message the user is still sending into a recycled row. The row shows the text body
 * when it is not blank, and a grid of up to four attachment previews. A view-all button appears
 * when there are more attachments than slots. The class extends MessageViewHolder directly, so it
 * has no sender avatar, name or like status. Each path sets the visibility of every view it owns,
 * so a reused holder carries nothing over.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SendingChatMessage;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SendingChatMessageViewHolder extends MessageViewHolder {

    public final View viewAllButton;

    private final TextView text;
    private final View previewGrid;
    /**
     * Four slots. The array length caps how many attachments get a preview.
     */
    public final MediaAttachmentPreview[] previews;

    public SendingChatMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.messageText);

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

        // Any other message type leaves these views as the previous binding set them.
        if (message instanceof SendingChatMessage) {
            final String content = ((SendingChatMessage) message).getText();
            if (StringUtils.isNotBlank(content)) {
                text.setText(content);
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

            List<MessageAttachment> atts = ((SendingChatMessage) message).getAttachments();
            // An empty list hides both the grid and the button. isEmpty is called directly, so the
            // list must not be null here.
            if (atts.isEmpty()) {
                previewGrid.setVisibility(View.GONE);
                viewAllButton.setVisibility(View.GONE);
            } else {
                previewGrid.setVisibility(View.VISIBLE);
                viewAllButton.setVisibility(atts.size() > previews.length ? View.VISIBLE : View.GONE);

                // Example: 3 attachments fills slots 0 to 2, hides slot 3 and hides the button. 5
                // attachments fills all four slots and shows the button.
                final int count = Math.min(atts.size(), previews.length);
                for (int i = 0; i < count; i++) {
                    final MessageAttachment attachment = atts.get(i);

                    previews[i].setVisibility(View.VISIBLE);
                    previews[i].setMediaType(attachment.getMediaType());
                    previews[i].setPreview(attachment.getPreviewFileName());
                    previews[i].setDuration(attachment.getDuration());

                    previews[i].showProgress(false);
                }

                for (int i = count; i < previews.length; i++) {
                    previews[i].setVisibility(View.GONE);
                }
            }

        }
    }
}
