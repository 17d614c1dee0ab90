/*
 * Calls the presenter makes on its screen: replace the shown items, switch the refresh indicator,
 * report an error with its cause, and open the group composer.
 */
package com.valrenex.firsttouch.contacts.group.list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.groups.viewmodel.GroupListItem;

import java.util.List;

public interface GroupListView {

    void setListItems(@NonNull List<? extends GroupListItem> items);

    void showRefreshIndicator(boolean show);

    void showError(@NonNull String errorMsg, @Nullable Throwable error);

    void displayGroupComposer();
}
