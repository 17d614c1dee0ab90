package com.valrenex.firsttouch.calendar.rsvpreply;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.List;

/**
 * The RSVP reply form of the event in the extra FragArgKeys.EventId, driven by the
 * {@link RsvpReplyPresenter}; Done sends the reply.
 */
public class RsvpReplyActivity extends TokKnoxInjectedActivity implements RsvpReplyForm {

    @Inject
    private RsvpReplyPresenter presenter;

    private ViewSwitcher viewSwitcher;
    private RadioGroup answer;
    private Spinner excuse;
    private EditText notes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsvp_reply);
        setUpAppBar(R.id.appBar);

        String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
        if (eventId == null) {
            throw new IllegalArgumentException("Missing event ID in intent");
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        answer = (RadioGroup) findViewById(R.id.answer);
        excuse = (Spinner) findViewById(R.id.excuse);
        notes = (EditText) findViewById(R.id.description);
        answer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    presenter.onAttendanceChanged(RsvpReplyActivity.this, checkedId == R.id.attending);
                }
            }
        });

        presenter.setEventId(eventId);
        presenter.setForm(this);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_done == item.getItemId()) {
            presenter.onInputCompleted(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setAvailableExcuse(@NonNull List<String> excuses) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, excuses);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        excuse.setAdapter(adapter);
    }

    @Override
    public void setSelectedExcuseIndex(int index) {
        excuse.setSelection(index);
    }

    @Override
    public int getSelectedExcuseIndex() {
        return excuse.getSelectedItemPosition();
    }

    @Override
    public void setExcuseInputAllowed(boolean allowed) {
        excuse.setEnabled(allowed);
    }

    @Override
    public void setExcuseNotes(@Nullable String text) {
        notes.setText(text);
    }

    @Nullable
    @Override
    public String getExcuseNotes() {
        return notes.getText().toString();
    }

    @Override
    public void setExcuseNotesInputAllowed(boolean allowed) {
        notes.setEnabled(allowed);
    }

    @Override
    public void setAttending(boolean attending) {
        answer.check(attending ? R.id.attending : R.id.notAttending);
    }

    @Override
    public boolean isAttending() {
        return answer.getCheckedRadioButtonId() == R.id.attending;
    }

    @Override
    public void clearAttendanceChosen() {
        answer.clearCheck();
    }

    @Override
    public boolean isAttendanceChosen() {
        return answer.getCheckedRadioButtonId() != -1;
    }

    @Override
    public void showInputFields() {
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void showErrorMessage(@Nullable Throwable error, @NonNull String message) {
        ProgressUtils.showError(this, error, message);
    }

    @Override
    public void showProgress(@NonNull String message) {
        ProgressUtils.showProgressDialog(this, message);
    }

    @Override
    public void dismissProgress() {
        ProgressUtils.dismissProgressDialog(this);
    }

    @Override
    public void showSuccessMessage(@NonNull String iCalendar, @NonNull String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void dismiss() {
        setResult(RESULT_OK);
        finish();
    }
}
