package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Very simple ViewHolder that just takes the view passed in and does nothing else
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
    /**
     * @param itemView The view to show
     */
    public SimpleViewHolder(@NonNull View itemView) {
        // The given view is used as is, with no binding logic of its own.
        super(itemView);
    }
}
