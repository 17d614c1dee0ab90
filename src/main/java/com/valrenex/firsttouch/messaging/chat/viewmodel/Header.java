/*
 * A chat list row holding one flag, whether the load-more button is shown, which starts false.
 */
package com.valrenex.firsttouch.messaging.chat.viewmodel;

public class Header extends ChatListItem {

    private boolean loadMoreButtonShown;

    public boolean isLoadMoreButtonShown() {
        return loadMoreButtonShown;
    }

    public void setLoadMoreButtonShown(boolean value) {
        this.loadMoreButtonShown = value;
    }
}
