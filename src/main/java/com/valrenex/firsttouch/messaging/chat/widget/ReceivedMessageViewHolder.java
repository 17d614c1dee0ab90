/*
 * Binds the parts shared by messages from another user. After the parent bind it loads the
 * sender's avatar and sets the sender's name. The received chat and poll holders extend this
 * class.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedMessage;
import com.valrenex.tokknox.utils.ThumbnailUtils;

public class ReceivedMessageViewHolder extends MessageViewHolder {
    private final ImageView avatar;
    private final TextView senderNameText;

    public ReceivedMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        senderNameText = (TextView) itemView.findViewById(R.id.name);
    }

    @Override
    public void bind(@NonNull BaseMessage message) {
        super.bind(message);

        if (message instanceof ReceivedMessage) {
            final String senderId = ((ReceivedMessage) message).getSenderId();
            // The avatar view's tag records whose avatar was last loaded, so a recycled row
            // showing the same sender skips a second load. A missing or different id updates the
            // tag and reloads the avatar.
            final String tag = (String) avatar.getTag();
            if (tag == null || !senderId.equals(tag)) {
                avatar.setTag(senderId);
                ThumbnailUtils.loadUserAvatar(avatar.getContext(), senderId, avatar);
            }
            senderNameText.setText(((ReceivedMessage) message).getSenderName());
        }
    }
}
