/*
 * Screen that shows who read and who liked a message, on two tabs. The message comes from a
 * parcelable extra, or else it is loaded through the repository by the id that IntentBuilder reads
 * from the intent. The pending request id is saved with the instance state, so a recreated
 * activity waits for the same request instead of issuing a new one. The activity forwards its
 * lifecycle callbacks to the repository when the repository listens for them. It observes the
 * repository's events only between onStart and onStop.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.messageinfo.likedby.MessageLikedByInfoFragment;
import com.valrenex.firsttouch.messaging.messageinfo.readby.MessageReadByInfoFragment;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.messaging.IntentBuilder;
import com.valrenex.tokknox.messaging.interactor.MessageRepository;
import com.valrenex.tokknox.messaging.interactor.request.GetMessageRequestId;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class MessageInfoActivity extends TokKnoxInjectedActivity implements Observer {
    /**
     * The key under which callers put a parcelable Message. When it is absent, the intent must
     * carry a non-blank message id.
     */
    public static final String EXTRA_MESSAGE = "Extras.message";
    private static final String STATE_KEY_REQUEST_ID = "StateKey.requestId";
    private static final int PAGE_READ_BY_INFO = 0;
    private static final int PAGE_LIKED_BY_INFO = 1;
    @Inject
    private MessageRepository repository;
    private Message message;
    private MyPagerAdapter adapter;
    /**
     * The pending load request, or null when none is outstanding or the message came with the
     * intent.
     */
    private GetMessageRequestId requestId;
    private String messageId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        setUpAppBar(R.id.appBar);

        message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        if (message == null) {
            messageId = new IntentBuilder(this).getMessageId(getIntent());
        }

        // Note that messageId can be null. :)
        if (message == null && StringUtils.isBlank(messageId)) {
            throw new UnsupportedOperationException("Must specify EXTRA_MESSAGE or data URI in intent");
        }

        // Restores a request started before recreation, so onStart does not start a duplicate.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }

        if (repository instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) repository).onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (requestId != null) {
            outState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }

        if (repository instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) repository).onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (repository instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) repository).onStart();
        }

        repository.getEventSource().addObserver(this);

        // The adapter is created only by displayInfo, so null means the info has not been shown
        // yet. With no message and no pending request, a load starts here.
        if (adapter == null) { // first start?
            if (message != null) {
                displayInfo();
            } else if (requestId == null) { // are we not already loading?
                requestId = repository.getMessage(Session.getCurrent(), messageId, false);
            }
        }
    }

    @Override
    protected void onStop() {
        repository.getEventSource().deleteObserver(this);

        if (repository instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) repository).onStop();
        }

        super.onStop();
    }

    private void displayInfo() {
        // You invoke this after you get a message and we're trying to display the info
        //  remember that you can invoke this from different places if the message comes
        //  from the intent or from the network

        adapter = new MyPagerAdapter(getSupportFragmentManager(), message);
        adapter.setPageTitle(PAGE_READ_BY_INFO, getString(R.string.fragment_message_read_by_info_title));
        adapter.setPageTitle(PAGE_LIKED_BY_INFO, getString(R.string.fragment_message_liked_by_info_title));

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        final TabLayout tabStrip = (TabLayout) findViewById(R.id.tabs);
        tabStrip.setupWithViewPager(pager);

        // The switcher is advanced only while its first child is displayed, so calling displayInfo
        // again does not step past the second child.
        final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    private void displayError(final Throwable throwable) {
        ProgressUtils.showError(this, throwable, R.string.error_msg_get_message_info);
    }

    @Override
    public void update(final Observable observable, final Object data) {
        if (data instanceof SuccessEvent) {
            final SuccessEvent event = (SuccessEvent) data;
            // Events for other requests are ignored. Clearing requestId before displayInfo keeps
            // later onStart calls from reloading, because the adapter is then also set.
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                message = (Message) event.getResult();
                displayInfo();
            }
        } else if (data instanceof FailureEvent) {
            final FailureEvent event = (FailureEvent) data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                displayError(event.getError());
            }
        }
    }

    /**
     * Gives each tab a fragment built from the same message. Page 0 shows who read it and page 1
     * shows who liked it.
     */
    private static class MyPagerAdapter extends FragmentPagerAdapter {
        private final Message message;
        private final String[] pageTitles;

        public MyPagerAdapter(final @NonNull FragmentManager fm,
                              final @NonNull Message message) {
            super(fm);
            this.message = message;
            // The title array is sized from getCount(), which is 2, and filled with empty strings.
            // getPageTitle therefore returns "" rather than null for a page that never got a
            // title.
            this.pageTitles = new String[getCount()];
            Arrays.fill(pageTitles, "");
        }

        public void setPageTitle(final int position,
                                 final @NonNull String pageTitle) {
            pageTitles[position] = pageTitle;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(int pagePosition) {
            final UserListFragment fragment;
            if (PAGE_READ_BY_INFO == pagePosition) {
                fragment = MessageReadByInfoFragment.newInstance(message);
            } else if (PAGE_LIKED_BY_INFO == pagePosition) {
                fragment = MessageLikedByInfoFragment.newInstance(message);
            } else {
                // Any position other than 0 or 1 is rejected, matching getCount().
                throw new IllegalArgumentException("position out of range");
            }
            return fragment;
        }
    }
}
