/*
 * Shows one alert passed in through the fragment arguments and leaves the display logic to an
 * injected AlertViewPresenter, which fills the screen back through the AlertView setters this
 * fragment implements. newInstance packs the alert into the arguments. onViewCreated binds the
 * child views, unpacks the alert, hands it and this view to the presenter and only then starts the
 * presenter, so the views are bound before any setter can run. Lifecycle and state-saving calls
 * reach the presenter only when it also implements ActivityLifeCycleListener. Each of the three
 * content setters ends by recomputing the separator, so the separator matches whatever was set
 * last.
 */
package com.valrenex.firsttouch.alerts.display;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.alerts.R;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

import org.apache.commons.lang3.StringUtils;

public class ViewAlertFragment extends RoboFragment implements AlertView {

    /**
     * Bundle key shared by newInstance, which stores the alert, and onViewCreated, which reads it
     * back; both sides must use the same key.
     */
    private static final String ARGS_KEY_ALERT = "ArgsKey.alert";

    @Inject
    private AlertViewPresenter presenter;

    private TextView subjectText;
    private TextView createTimeText;
    private View eventSection;
    private TextView eventTitleText;
    private TextView eventTimeText;
    private View audioSection;
    private TextView audioDescription;
    private TextView audioAttachmentHint;
    private View separator;
    private TextView messageText;

    /**
     * The alert travels as a Parcelable in the arguments Bundle, which the framework keeps when it
     * recreates the fragment. A fragment built with the no-argument constructor and given no
     * arguments fails in onViewCreated.
     */
    public static ViewAlertFragment newInstance(@NonNull Alert alert) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_ALERT, alert);
        ViewAlertFragment frag = new ViewAlertFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Presenter state goes into the same Bundle that the framework later passes back to
        // onViewCreated, where it reaches the presenter's onCreate.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_view_alert, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        subjectText = (TextView) layout.findViewById(R.id.subject);
        createTimeText = (TextView) layout.findViewById(R.id.timeCreated);
        eventSection = layout.findViewById(R.id.eventSection);
        // Event title and time are looked up inside eventSection rather than the whole layout, so
        // that section must contain children with the platform ids text1 and text2; the two audio
        // views are likewise searched for only inside audioSection.
        eventTitleText = (TextView) eventSection.findViewById(android.R.id.text1);
        eventTimeText = (TextView) eventSection.findViewById(android.R.id.text2);
        audioSection = layout.findViewById(R.id.audioSection);
        audioDescription = (TextView) audioSection.findViewById(R.id.duration);
        audioAttachmentHint = (TextView) audioSection.findViewById(R.id.audioAttachmentHint);
        separator = layout.findViewById(R.id.separator);
        messageText = (TextView) layout.findViewById(R.id.message);

        Alert alert = null;
        Bundle args = getArguments();
        if (args != null) {
            alert = args.getParcelable(ARGS_KEY_ALERT);
        }
        // A null arguments Bundle and a Bundle without the alert both end here, so the fragment
        // cannot be shown unless its arguments are set up the way newInstance does it.
        if (alert == null) {
            throw new IllegalArgumentException("Missing alert from fragment arguments");
        }

        // The alert and the view are supplied before onCreate, so if the presenter fills the view
        // while it starts, it already has both.
        presenter.setAlert(alert);
        presenter.setAlertView(this);
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onCreate(savedInstanceState);
        }

        // A tap on the audio section goes to the presenter together with this fragment as the
        // view.
        audioSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAudioAttachmentClicked(ViewAlertFragment.this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter is started after the fragment itself, and in onStop it is stopped before
        // it, so the presenter's active period lies inside the fragment's.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onStart();
        }
    }

    @Override
    public void onStop() {
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onStop();
        }
        super.onStop();
    }

    @Override
    public void setSubject(@NonNull String subject) {
        subjectText.setText(subject);
    }

    @Override
    public void setTime(@NonNull String time) {
        createTimeText.setText(time);
    }

    @Override
    public void setMessage(@Nullable String message) {
        // Setting the message can change whether the separator is needed, so it is recomputed here
        // even though no section changes.
        messageText.setText(message);
        updateDividerVisibility();
    }

    @Override
    public void setCalendarEvent(@Nullable String eventTitle, @Nullable String eventTime) {
        // There are four cases, decided by which values are non-blank; null, empty and whitespace
        // all count as blank. ("Meeting", "10:00") shows both lines. ("Meeting", " ") shows only
        // the title line and hides the time line. (null, "10:00") puts the time into the title
        // view, so a single value always takes the first line. (null, null) hides the whole
        // section.
        if (StringUtils.isNotBlank(eventTitle) && StringUtils.isNotBlank(eventTime)) {
            eventTitleText.setText(eventTitle);
            eventTimeText.setText(eventTime);
            eventTitleText.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            eventSection.setVisibility(View.VISIBLE);
        }
        else if (StringUtils.isNotBlank(eventTitle)) {
            eventTitleText.setText(eventTitle);
            eventTimeText.setText(null);
            eventTitleText.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.GONE);
            eventSection.setVisibility(View.VISIBLE);
        }
        else if (StringUtils.isNotBlank(eventTime)) {
            eventTitleText.setText(eventTime);
            eventTimeText.setText(null);
            eventTitleText.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.GONE);
            eventSection.setVisibility(View.VISIBLE);
        }
        else {
            // The child views keep their old visibility because hiding the section already hides
            // them; every non-empty branch sets both children again.
            eventTitleText.setText(null);
            eventTimeText.setText(null);
            eventSection.setVisibility(View.GONE);
        }
        updateDividerVisibility();
    }

    @Override
    public void setAudioAttachment(@Nullable String description, @Nullable String actionHint) {
        // These are the same four cases as in setCalendarEvent. With only a hint, the hint appears
        // in the description view and the hint view is gone. With neither, the audio section is
        // hidden, so it can no longer be tapped.
        if (StringUtils.isNotBlank(description) && StringUtils.isNotBlank(actionHint)) {
            audioDescription.setText(description);
            audioAttachmentHint.setText(actionHint);
            audioDescription.setVisibility(View.VISIBLE);
            audioAttachmentHint.setVisibility(View.VISIBLE);
            audioSection.setVisibility(View.VISIBLE);
        }
        else if (StringUtils.isNotBlank(description)) {
            audioDescription.setText(description);
            audioAttachmentHint.setText(null);
            audioDescription.setVisibility(View.VISIBLE);
            audioAttachmentHint.setVisibility(View.GONE);
            audioSection.setVisibility(View.VISIBLE);
        }
        else if (StringUtils.isNotBlank(actionHint)) {
            audioDescription.setText(actionHint);
            audioAttachmentHint.setText(null);
            audioDescription.setVisibility(View.VISIBLE);
            audioAttachmentHint.setVisibility(View.GONE);
            audioSection.setVisibility(View.VISIBLE);
        }
        else {
            audioDescription.setText(null);
            audioAttachmentHint.setText(null);
            audioSection.setVisibility(View.GONE);
        }
        updateDividerVisibility();
    }

    private void updateDividerVisibility() {
        // The separator shows only when the message is non-blank and at least one of the event or
        // audio sections is visible. For example, message "Hi" with only the audio section visible
        // shows it, while an empty message hides it even when both sections are shown.
        final boolean any = !StringUtils.isBlank(messageText.getText()) &&
                (eventSection.getVisibility() == View.VISIBLE || audioSection.getVisibility() == View.VISIBLE);
        separator.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayProgress(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayError(@NonNull String message) {
        ProgressUtils.showError(getActivity(), null, message);
    }

    @Override
    public boolean playbackMedia(@NonNull Uri uri, @NonNull String mediaType) {
        boolean played = false;

        // The intent carries both the URI and the MIME type, so handlers are matched on the type
        // as well as the data.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mediaType);

        // startActivity throws ActivityNotFoundException when nothing handles the intent, so
        // handlers are queried first; when there are none, nothing is started and false is
        // returned.
        if (!getActivity().getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty()) {
            startActivity(viewIntent);
            played = true;
        }

        return played;
    }
}
