/*
 * Callback for a click in an adapter's row, given the adapter, the clicked view and the position.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface RecyclerViewAdapterListener {
    void onItemClicked(@NonNull RecyclerView.Adapter adapter, @NonNull View view, int position);
}
