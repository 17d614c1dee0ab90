/*
 * Keeps the list header's ViewSwitcher in step with the Header item's load-more flag, and exposes
 * the load-more button so the adapter can attach its click handler.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.Header;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final Button loadMoreButton;
    private final ViewSwitcher viewSwitcher;

    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        viewSwitcher = (ViewSwitcher)itemView.findViewById(R.id.viewSwitcher);
        // The button is taken to be child 0 of the switcher; bind treats child 1 as the other
        // state.
        loadMoreButton = (Button)viewSwitcher.getChildAt(0);
    }

    public void bind(@NonNull Header header) {
        // Switching only when the displayed child differs matters because showNext and
        // showPrevious wrap around: calling showNext while child 1 shows in a two-child switcher
        // would bring the button back.
        if (header.isLoadMoreButtonShown() && viewSwitcher.getDisplayedChild() != 0) {
            viewSwitcher.showPrevious();
        }
        else if (!header.isLoadMoreButtonShown() && 1 != viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showNext();
        }
    }
}
