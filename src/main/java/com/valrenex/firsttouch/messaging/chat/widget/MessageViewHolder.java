/*
 * Base holder for message rows: binds the shared time label and selection state and exposes the
 * label to subclasses.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private final TextView timeText;

    public MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        timeText = (TextView)itemView.findViewById(R.id.time);
    }

    public void bind(@NonNull BaseMessage message) {
        timeText.setText(message.getTimeText());
        // The activated state lets a state-list background on the row show that the message is
        // selected.
        itemView.setActivated(message.isSelected());
    }

    @NonNull
    protected TextView getTimeText() {
        return timeText;
    }
}
