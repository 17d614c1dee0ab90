/*
 * Callback for a click on a view inside a row, given that row's view holder.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ViewHolderListener {
    void onViewClicked(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull View view);
}
