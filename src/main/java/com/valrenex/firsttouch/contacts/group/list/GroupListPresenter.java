/*
 * Presenter contract for the group list: attach a view, reload the groups, handle the add click.
 */
package com.valrenex.firsttouch.contacts.group.list;

import android.support.annotation.NonNull;

public interface GroupListPresenter {

    void setView(@NonNull GroupListView view);

    void refresh();

    void onAddGroupButtonClicked(@NonNull GroupListView view);
}
