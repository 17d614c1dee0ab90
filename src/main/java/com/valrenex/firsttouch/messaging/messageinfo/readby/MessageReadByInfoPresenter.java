/*
 * Narrows the shared message-status presenter so that its per-status inclusion test reads only the
 * status's read flag, while the Guice-injected context, user repository, formatter and comparator
 * are handed unchanged to the base class.
 */
package com.valrenex.firsttouch.messaging.messageinfo.readby;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.messageinfo.BaseMessageStatusPresenter;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.viewmodel.UserFormatter;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;

public class MessageReadByInfoPresenter extends BaseMessageStatusPresenter {

    @Inject
    public MessageReadByInfoPresenter(@NonNull Context context, @NonNull UserRepository userRepository,
                                      @NonNull UserFormatter formatter, @NonNull UserListItemComparator comparator) {
        super(context, userRepository, formatter, comparator);
    }

    /**
     * Overrides the base class's includeUserInList check; a status passes exactly when isRead
     * returns true, and liked state plays no part.
     */
    @Override
    protected boolean includeUserInList(@NonNull Message.Status status) {
        return status.isRead();
    }
}
