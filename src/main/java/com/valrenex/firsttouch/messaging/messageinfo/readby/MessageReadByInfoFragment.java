package com.valrenex.firsttouch.messaging.messageinfo.readby;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.messageinfo.UserListFragment;
import com.valrenex.tokknox.messaging.model.Message;

/**
 * Lists the users who have read a message; {@link MessageReadByInfoPresenter} picks the users and
 * this fragment only hands it the message and the lifecycle calls.
 */
public class MessageReadByInfoFragment extends UserListFragment {
    @Inject
    private MessageReadByInfoPresenter presenter;

    public static MessageReadByInfoFragment newInstance(@NonNull final Message message) {
        final Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_MESSAGE, message);

        final MessageReadByInfoFragment fragment = new MessageReadByInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The base class checks that the message argument is present.
        super.onViewCreated(view, savedInstanceState);

        final Message message = getArguments().getParcelable(ARGS_KEY_MESSAGE);
        // Both must be set before the presenter starts.
        presenter.setView(this);
        presenter.setMessage(message);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter stops observing the repository before the fragment stops.
        presenter.onStop();
        super.onStop();
    }
}
