/*
 * Changes the library's RSVP presenter so that clicking a user in the list opens a private chat
 * with that user. Everything else comes from the parent, which is given the resources, loaders and
 * comparator, while the Context is kept here only to start the chat activity.
 */
package com.valrenex.gps.calendar.rsvp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.interactor.EventLoader;
import com.valrenex.firsttouch.calendar.rsvp.RsvpPresenterImpl;
import com.valrenex.gps.messaging.ChatActivity;
import com.valrenex.tokknox.users.interactor.UsersLoader;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;

public class FTRsvpPresenter extends RsvpPresenterImpl {
    private final Context context;

    @Inject
    public FTRsvpPresenter(@NonNull final Context context, @NonNull final Resources resources, @NonNull final EventLoader eventLoader,
                           @NonNull final UsersLoader usersLoader, @NonNull final UserListItemComparator userListItemComparator) {
        super(resources, eventLoader, usersLoader, userListItemComparator);
        // Kept here because the parent constructor takes no Context, and onUserClicked needs one
        // to start an activity.
        this.context = context;
    }

    @Override
    public void onUserClicked(@NonNull UserListItem user) {
        // Start the chat/private conversation...
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra("FragArgKeys.Chat.Name", user.getName())
                .putExtra("FragArgKeys.Chat.IsGroup", false)
                .putExtra("FragArgKeys.Chat.OtherPartyId", user.getUserId())
        );
    }
}
