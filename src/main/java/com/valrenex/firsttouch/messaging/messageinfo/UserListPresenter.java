/*
 * Presenter contract for a user list: it receives the view it will drive.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.support.annotation.NonNull;

public interface UserListPresenter {
    void setView(@NonNull UserListView view);
}
