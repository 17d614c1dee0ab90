/*
 * Wraps the inflated footer layout, looking up no child views and binding nothing.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public FooterViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
