/*
 * Builds the screen for creating or editing a calendar event and passes input from the spinners,
 * the RSVP switch, the pickers and the reminder screen to an EventEditor supplied by a subclass.
 * The editor then writes values back through the EventInputForm setters, which update both the
 * fields and the labels. A subclass provides the layout through setUpContentView and the editor
 * through createEventEditor, and both are called from onCreate. Start, end, recurrence rule,
 * reminders, picker mode and chosen color are kept in fields and saved to the instance-state
 * bundle. Picker dialogs that survive recreation are found again by fragment tag in onStart so
 * their listeners can be attached, and onStop detaches those listeners.
 */
package com.valrenex.firsttouch.calendar.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.calendar.EditReminderActivity;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.property.RRule;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;

/**
 * This <tt>Activity</tt> allows for creating new calendar event or changing an existing one.
 */
public abstract class EditEventActivity extends TokKnoxInjectedActivity
        implements EventInputForm, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        AlertDialogFragment.OnClickListener, View.OnClickListener, CalendarDatePickerDialogFragment.OnDateSetListener,
        RadialTimePickerDialogFragment.OnTimeSetListener, RecurrencePickerDialogFragment.OnRecurrenceSetListener,
        ChooseColorDialog.OnColorSelectedListener {
    /**
     * Long millisecond value read in onCreate. Only its year, month and day are used, because the
     * hour always comes from the current clock.
     */
    public static final String EXTRA_INITIAL_START_TIME = "FragArgKeys.NewEventDate";
    /**
     * Holds the string list that showActionSuccess puts into the result intent.
     */
    public static final String EXTRA_RESULT_EVENTS = "Extras.resultEvents";

    /**
     * Bundle keys for the fields that onSaveInstanceState writes and onCreate reads back when
     * recreating.
     */
    private static final String STATE_KEY_EVENT_START = "StateKey.eventStart";
    private static final String STATE_KEY_EVENT_END = "StateKey.eventEnd";
    private static final String STATE_KEY_RRULE = "StateKey.rrule";
    private static final String STATE_KEY_REMINDERS = "StateKey.reminders";
    private static final String STATE_KEY_PICKER_MODE = "StateKey.pickerMode";
    private static final String STATE_KEY_CHOSEN_COLOR = "StateKey.chosenColor";

    /**
     * Dialog fragments are shown under these tags so that onStart and onStop can find them again
     * after a recreation.
     */
    private static final String FRAGMENT_TAG_DATE_PICKER = "DatePickerDialog";
    private static final String FRAGMENT_TAG_TIME_PICKER = "TimePickerDialog";
    private static final String FRAGMENT_TAG_RECURRENCE_PICKER = "RecurPickerDialog";
    private static final String FRAGMENT_TAG_COLOR_PICKER = "ColorPickerDialog";

    private EventEditor eventEditor;

    @NonNull
    protected EventEditor getEventEditor() {
        return eventEditor;
    }

    /**
     * The result for this request code is handled in onActivityResult. Any other code is passed to
     * the superclass.
     */
    protected static final int REQ_CODE_ADD_REMINDER = 50;

    /**
     * Records which end of the event the next date or time picker callback applies to. onClick
     * sets it and onDateSet and onTimeSet read it.
     */
    private static final int PICKER_MODE_NONE = 0;
    private static final int PICKER_MODE_START_TIME = 1;
    private static final int PICKER_MODE_END_TIME = 2;

    private Toolbar appBar;
    private ViewSwitcher viewSwitcher;
    private AutoCompleteTextView title;
    private Spinner calendarName;
    private Spinner eventType;
    private EditText location;
    private EditText subLocation;
    private TextView startDate;
    private TextView startTime;
    private TextView endDate;
    private TextView endTime;
    private TextView repeatTime;
    private SwitchCompat rsvp;
    private SwitchCompat publishRsvp;
    private ViewGroup reminderContainer;
    private TextView eventColor;
    private EditText notes;
    private SwitchCompat sendAlert;
    private ArrayAdapter<String> titleAdapter;
    private ArrayAdapter<String> calendarNameAdapter;
    private ArrayAdapter<String> eventTypeAdapter;
    /**
     * Joda style formatters that setStart and setEnd use to render the date and time labels.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormat.mediumDate();
    private DateTimeFormatter timeFormatter = DateTimeFormat.shortTime();
    private DateTime eventStart;
    private DateTime eventEnd;
    /**
     * Null until the first reminder is added. Index i matches the i-th reminder entry view in
     * reminderContainer, and the remove handler in addReminder relies on that.
     */
    private ArrayList<Reminder> reminders;
    private int pickerMode = PICKER_MODE_NONE;
    /**
     * Created lazily on the first non-zero reminder, then reused.
     */
    private PeriodFormatter reminderFormatter;
    /**
     * Null means the event does not repeat. The text shown in repeatTime is derived from this rule
     * in setRecurrenceRule.
     */
    @Nullable
    private String rrule;
    /**
     * Both formats are created on first use in setRecurrenceRule and cached for later calls.
     */
    private SimpleDateFormat repeatDayOfWeekFormat;
    private DateFormat repeatDateFormat;
    /**
     * Zero means no custom color, so the dialog starts from the selected calendar's default color
     * and the default app bar color is shown.
     */
    private int chosenColor = 0;
    /**
     * Parallel to the calendar spinner entries. onClick indexes it by the selected calendar
     * position.
     */
    private int[] defaultColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The editor is made before super.onCreate fires the create event, so the request APIs it
        // is given take back their pending requests from the saved state.
        this.eventEditor = this.createEventEditor();
        // super.onCreate must run before setUpContentView and findViewById can inflate and look up
        // views.
        super.onCreate(savedInstanceState);

        this.setUpContentView();

        // Initialize references to all UI components
        this.appBar = (Toolbar) findViewById(R.id.appBar);
        this.viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        this.title = (AutoCompleteTextView) findViewById(R.id.title);
        this.calendarName = (Spinner) findViewById(R.id.calendarName);
        this.eventType = (Spinner) findViewById(R.id.eventType);
        this.location = (EditText) findViewById(R.id.location);
        this.subLocation = (EditText) findViewById(R.id.subLocation);
        this.startDate = (TextView) findViewById(R.id.startDate);
        this.startTime = (TextView) findViewById(R.id.startTime);
        this.endDate = (TextView) findViewById(R.id.endDate);
        this.endTime = (TextView) findViewById(R.id.endTime);
        this.repeatTime = (TextView) findViewById(R.id.repeatTime);
        this.rsvp = (SwitchCompat) findViewById(R.id.rsvp);
        this.publishRsvp = (SwitchCompat) findViewById(R.id.publishRsvp);
        this.reminderContainer = (ViewGroup) findViewById(R.id.reminderContainer);
        this.eventColor = (TextView) findViewById(R.id.eventColor);
        this.notes = (EditText) findViewById(R.id.notes);
        this.sendAlert = (SwitchCompat) findViewById(R.id.sendAlert);

        // Special formatting for title auto-completion list
        ActionBar ab = getSupportActionBar();
        // The themed context gives the dropdown the action bar's look. Without an action bar it
        // falls back to this activity.
        this.titleAdapter = new ArrayAdapter<String>(ab != null ? ab.getThemedContext() : this,
                android.R.layout.simple_spinner_dropdown_item);
        // With a threshold of 1, suggestions appear after the first typed character.
        this.title.setThreshold(1);
        this.title.setAdapter(this.titleAdapter);

        // Sub views, namely spinners get initialized in this method
        this.eventTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        this.eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.eventType.setAdapter(this.eventTypeAdapter);

        // A fresh start computes a default time range. A recreation restores every field from the
        // bundle instead.
        if(null == savedInstanceState) {
            // Detect default/initial event start time: the next half or full hour on the passed in or current day
            if(getIntent().hasExtra(EXTRA_INITIAL_START_TIME)) {
                this.eventStart = new DateTime(getIntent().getLongExtra(EXTRA_INITIAL_START_TIME, System.currentTimeMillis()));
            } else {
                this.eventStart = DateTime.now();
            }
            final DateTime now = DateTime.now();
            // Only the hour of the current clock is used, while the date comes from eventStart.
            // For example, at 14:10 the start becomes 14:30, and at 14:45 it becomes 15:00 on the
            // chosen date.
            if(now.minuteOfHour().get() < 30) {
                this.eventStart = new DateTime(this.eventStart.getYear(), this.eventStart.getMonthOfYear(),
                        this.eventStart.getDayOfMonth(), now.getHourOfDay(), 30, 0, 0);
            } else {
                final DateTime nowPlusOneHour = now.withPeriodAdded(Period.hours(1), 1);
                // If adding one hour crosses midnight, the start moves to midnight of the
                // following day. For example, at 23:40 the hour after is 00:40 on a different day
                // of month, so the start becomes 00:00 on eventStart's next day.
                if(now.getDayOfMonth() == nowPlusOneHour.getDayOfMonth()) {
                    this.eventStart = new DateTime(this.eventStart.getYear(), this.eventStart.getMonthOfYear(),
                            this.eventStart.getDayOfMonth(), nowPlusOneHour.getHourOfDay(), 0, 0, 0);
                } else {
                    this.eventStart = this.eventStart.withTimeAtStartOfDay().plusDays(1);
                }
            }
            // The default duration is exactly one hour, so a start of 14:30 gives an end of 15:30.
            this.eventEnd = this.eventStart.plusHours(1);
        } else {
            this.eventStart = new DateTime(savedInstanceState.getLong(STATE_KEY_EVENT_START));
            this.eventEnd = new DateTime(savedInstanceState.getLong(STATE_KEY_EVENT_END));
            this.rrule = savedInstanceState.getString(STATE_KEY_RRULE);
            // onSaveInstanceState stores reminders only when the list is non-empty. When the key
            // is absent this yields null, and the null check below skips the restore.
            this.reminders = savedInstanceState.getParcelableArrayList(STATE_KEY_REMINDERS);
            this.pickerMode = savedInstanceState.getInt(STATE_KEY_PICKER_MODE);
            this.chosenColor = savedInstanceState.getInt(STATE_KEY_CHOSEN_COLOR);
        }
        // These calls ensure that everything is presented the same way, regardless of the source
        this.setStart(this.eventStart);
        this.setEnd(this.eventEnd);
        // When rrule is null, repeatTime keeps whatever text the layout gives it until
        // setRecurrenceRule(null) is called.
        if(null != this.rrule) {
            this.setRecurrenceRule(this.rrule);
        }
        if(null != this.reminders) {
            final List<Reminder> restoredReminders = this.reminders;
            // The list is cleared before replaying, because addReminder appends to this.reminders.
            // Without this each restored reminder would be stored twice, while only one view is
            // inflated for it.
            this.reminders = null;
            for(Reminder r : restoredReminders) {
                this.addReminder(r);
            }
        }

        // Add reminder upon click (the result is passed on to onAddReminder())
        findViewById(R.id.addReminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder screen's result comes back through onActivityResult with
                // REQ_CODE_ADD_REMINDER.
                EditEventActivity.this.startActivityForResult(new Intent(EditEventActivity.this, EditReminderActivity.class), REQ_CODE_ADD_REMINDER);
            }
        });

        // Add listeners to all UI components
        this.calendarName.setOnItemSelectedListener(this);
        this.eventType.setOnItemSelectedListener(this);
        this.rsvp.setOnCheckedChangeListener(this);
        this.startDate.setOnClickListener(this);
        this.startTime.setOnClickListener(this);
        this.endDate.setOnClickListener(this);
        this.endTime.setOnClickListener(this);
        // The repeat field may be missing from a subclass layout, and setRecurrenceRule checks for
        // this too.
        if(repeatTime != null) {
            this.repeatTime.setOnClickListener(this);
        }
        this.eventColor.setOnClickListener(this);

        // This must be last because the editor gets this activity as its input form
        this.eventEditor.onCreate(savedInstanceState);
        this.eventEditor.setInputForm(this);
    }

    /**
     * Sets the content view for this <tt>Activity</tt>. This should be the <b>only</b> statement in this method.
     */
    protected abstract void setUpContentView();

    /**
     * Returns an instance of the <tt>EventEditor</tt> for creating/manipulating the calendar event.
     * Always keep in mind that the <tt>EditEventActivity</tt> is inflating the layout and the
     * <tt>EventEditor</tt> is the brain behind the feature.
     */
    @NonNull
    protected abstract EventEditor createEventEditor();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both times are stored as epoch millis and rebuilt in onCreate with the default time
        // zone.
        outState.putLong(STATE_KEY_EVENT_START, this.eventStart.getMillis());
        outState.putLong(STATE_KEY_EVENT_END, this.eventEnd.getMillis());
        if(null != rrule) {
            outState.putString(STATE_KEY_RRULE, this.rrule);
        }
        if(null != this.reminders && false == this.reminders.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_REMINDERS, this.reminders);
        }
        // pickerMode is saved so that a picker dialog restored after rotation still updates the
        // correct end of the event.
        outState.putInt(STATE_KEY_PICKER_MODE, this.pickerMode);
        outState.putInt(STATE_KEY_CHOSEN_COLOR, this.chosenColor);
        // The editor saves its own state into the same bundle after the activity's keys.
        this.eventEditor.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The FragmentManager restores open picker dialogs, but their listeners are not reattached
        // automatically, so each one found by tag is pointed back at this activity.
        FragmentManager fm = getSupportFragmentManager();
        CalendarDatePickerDialogFragment datePicker = (CalendarDatePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_DATE_PICKER);
        if(null != datePicker) {
            datePicker.setOnDateSetListener(this);
        }
        RadialTimePickerDialogFragment timePicker = (RadialTimePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_TIME_PICKER);
        if(null != timePicker) {
            timePicker.setOnTimeSetListener(this);
        }
        RecurrencePickerDialogFragment recurPicker = (RecurrencePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_RECURRENCE_PICKER);
        if(null != recurPicker) {
            recurPicker.setOnRecurrenceSetListener(this);
        }
        ChooseColorDialog colorPicker = (ChooseColorDialog)
                fm.findFragmentByTag(FRAGMENT_TAG_COLOR_PICKER);
        if(null != colorPicker) {
            colorPicker.setListener(this);
        }
        // The editor is started only after the pickers can deliver results again.
        this.eventEditor.onStart();
    }

    @Override
    protected void onStop() {
        // The editor is stopped first, and then the listeners are cleared so that no dialog calls
        // back into a stopped activity.
        this.eventEditor.onStop();
        FragmentManager fm = getSupportFragmentManager();
        // Detach listeners from any shown picker dialogs
        ChooseColorDialog colorPicker = (ChooseColorDialog)
                fm.findFragmentByTag(FRAGMENT_TAG_COLOR_PICKER);
        if(null != colorPicker) {
            colorPicker.setListener(null);
        }
        RecurrencePickerDialogFragment recurPicker = (RecurrencePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_RECURRENCE_PICKER);
        if(null != recurPicker) {
            recurPicker.setOnRecurrenceSetListener(null);
        }
        RadialTimePickerDialogFragment timePicker = (RadialTimePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_TIME_PICKER);
        if(null != timePicker) {
            timePicker.setOnTimeSetListener(null);
        }
        CalendarDatePickerDialogFragment datePicker = (CalendarDatePickerDialogFragment)
                fm.findFragmentByTag(FRAGMENT_TAG_DATE_PICKER);
        if(null != datePicker) {
            datePicker.setOnDateSetListener(null);
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(REQ_CODE_ADD_REMINDER == requestCode) {
            if(RESULT_OK == resultCode) {
                // The reminder is handed to the editor instead of being added directly. It appears
                // in the list only when the editor calls addReminder.
                final Reminder r = data.getParcelableExtra("IntentKey.reminder");
                if(null != r) {
                    this.eventEditor.onAddReminder(this, r);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. The user must confirm in a discard dialog,
        // and its answer arrives in onClick(AlertDialogFragment, int).
        AlertDialogFragment.newInstance(
                R.string.dialog_discard_changes_title,
                R.string.dialog_discard_changes_message,
                R.string.action_discard,
                -1,
                android.R.string.cancel).show(getSupportFragmentManager(), "DiscardDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The app bar's up arrow uses the same discard confirmation as the back key.
        if(android.R.id.home == item.getItemId()) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // The dialog is identified by its title resource. Only the positive button on the discard
        // dialog closes the screen.
        if(R.string.dialog_discard_changes_title == fragment.getTitleResId()) {
            if(DialogInterface.BUTTON_POSITIVE == which) {
                finish();
            }
        }
    }

    @NonNull
    @Override
    public String getEventTitle() {
        return this.title.getText().toString();
    }

    @Override
    public void setEventTitle(@Nullable String title) {
        this.title.setText(title);
    }

    @Override
    public void setAvailableEventTitles(@NonNull List<String> titles) {
        this.titleAdapter.clear();
        this.titleAdapter.addAll(titles);
        this.titleAdapter.notifyDataSetChanged();
    }

    @Override
    public void showEventTitleError(boolean value) {
        if(value) {
            ProgressUtils.showError(this, null, R.string.error_msg_event_title_missing);
        } else {
            ProgressUtils.dismissCurrentSnackbar();
        }
    }

    @Override
    public int getSelectedCalendarIndex() {
        // Returns the spinner position, which also indexes defaultColors.
        return this.calendarName.getSelectedItemPosition();
    }

    @Override
    public void setSelectedCalendarIndex(int index) {
        // The listener is removed during the programmatic selection so that the change does not go
        // back to the editor's onCalendarSelected as if the user had picked it.
        this.calendarName.setOnItemSelectedListener(null);
        this.calendarName.setSelection(index, false);
        this.calendarName.setOnItemSelectedListener(this);
    }

    @Override
    public void setAvailableCalendars(@NonNull List<String> calendars, @NonNull int[] colors) {
        // The adapter is created and attached on the first call. Later calls only replace its
        // contents.
        if(null == this.calendarNameAdapter) {
            this.calendarNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            this.calendarNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.calendarName.setAdapter(this.calendarNameAdapter);
        } else {
            this.calendarNameAdapter.clear();
        }
        this.calendarNameAdapter.addAll(calendars);
        this.calendarNameAdapter.notifyDataSetChanged();
        // The array is stored without copying and is read by position when the color dialog opens.
        this.defaultColors = colors;
    }

    @Override
    public void showLoadCalendarsError(@Nullable Throwable error) {
        ProgressUtils.showError(this, error, R.string.error_msg_load_calendars);
    }

    @Override
    public int getSelectedEventCategoryIndex() {
        return this.eventType.getSelectedItemPosition();
    }

    @Override
    public void setSelectedEventCategoryIndex(int index) {
        // Same pattern as setSelectedCalendarIndex, so that only user choices reach
        // onEventCategorySelected.
        this.eventType.setOnItemSelectedListener(null);
        this.eventType.setSelection(index, false);
        this.eventType.setOnItemSelectedListener(this);
    }

    @Override
    public void setAvailableEventCategories(@NonNull List<String> types) {
        this.eventTypeAdapter.clear();
        this.eventTypeAdapter.addAll(types);
        this.eventTypeAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public String getLocation() {
        return this.location.getText().toString();
    }

    @Override
    public void setLocation(@Nullable String location) {
        this.location.setText(location);
    }

    @Nullable
    @Override
    public String getSubLocation() {
        // Returns null when the layout has no sub-location field. Otherwise it returns the text,
        // which may be empty.
        return null != this.subLocation ? this.subLocation.getText().toString() : null;
    }

    @Override
    public void setSubLocation(@Nullable String subLocation) {
        if(null != this.subLocation) {
            this.subLocation.setText(subLocation);
        }
    }

    private void showDatePicker(DateTime date) {
        // The picker takes a zero-based month while Joda months start at 1, so March (3) is passed
        // as 2, and onDateSet adds the 1 back.
        CalendarDatePickerDialogFragment
                .newInstance(this, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth())
                .show(getSupportFragmentManager(), FRAGMENT_TAG_DATE_PICKER);
    }

    private void showTimePicker(DateTime time) {
        // The final true requests a 24-hour dial.
        RadialTimePickerDialogFragment
                .newInstance(this, time.getHourOfDay(), time.getMinuteOfHour(), true)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_TIME_PICKER);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // A callback with PICKER_MODE_NONE is ignored. The new date keeps the time of day of the
        // current start or end.
        switch (this.pickerMode) {
            case PICKER_MODE_START_TIME:
                // The changed value goes to the editor instead of the eventStart field. The field
                // and labels change only when setStart or setEnd is called.
                this.eventEditor.onEventStartChanged(this, eventStart.withDate(year, monthOfYear + 1, dayOfMonth));
                break;
            case PICKER_MODE_END_TIME:
                this.eventEditor.onEventEndChanged(this, eventEnd.withDate(year, monthOfYear + 1, dayOfMonth));
                break;
            default:
                // intentionally left blank
                break;
        }
    }

    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        switch (this.pickerMode) {
            case PICKER_MODE_START_TIME:
                // Seconds and milliseconds are zeroed, so picking 9:05 gives exactly 09:05:00.000
                // on the existing date.
                this.eventEditor.onEventStartChanged(EditEventActivity.this, eventStart.withTime(hourOfDay, minute, 0, 0));
                break;
            case PICKER_MODE_END_TIME:
                this.eventEditor.onEventEndChanged(EditEventActivity.this, eventEnd.withTime(hourOfDay, minute, 0, 0));
                break;
            default:
                // intentionally left blank
                break;
        }
    }

    @Override
    @NonNull
    public DateTime getStart() {
        return this.eventStart;
    }

    @Override
    public void setStart(@NonNull DateTime start) {
        // Stores the time and refreshes both labels. onCreate calls this so that saved and default
        // values are shown the same way.
        this.eventStart = start;
        this.startDate.setText(dateFormatter.print(start));
        this.startTime.setText(timeFormatter.print(start));
    }

    @Override
    @NonNull
    public DateTime getEnd() {
        return this.eventEnd;
    }

    @Override
    public void setEnd(@NonNull DateTime end) {
        this.eventEnd = end;
        this.endDate.setText(dateFormatter.print(end));
        this.endTime.setText(timeFormatter.print(end));
    }

    @Override
    public void showStartEndTimeError(boolean on) {
        int textColor;
        // The same color is applied to all four date and time labels, so an invalid range is
        // highlighted as a whole.
        if(on) {
            textColor = getResources().getColor(R.color.red_500);
        } else {
            // By default we use the standard primary text color
            textColor = getResources().getColor(R.color.material_primary_text_light_theme);
        }
        this.startDate.setTextColor(textColor);
        this.startTime.setTextColor(textColor);
        this.endDate.setTextColor(textColor);
        this.endTime.setTextColor(textColor);
    }

    @Override
    public void onRecurrenceSet(String rrule) {
        // The rule string is passed to the editor. The field and label change only through
        // setRecurrenceRule.
        this.eventEditor.onRecurrenceRuleChanged(this, rrule);
    }

    @Nullable
    @Override
    public String getRecurrenceRule() {
        return this.rrule;
    }

    @Override
    public void setRecurrenceRule(@Nullable String rrule) {
        this.rrule = rrule;
        if(null != this.repeatTime) {
            // A null rule shows the hint text.
            if(null == rrule) {
                this.repeatTime.setText(R.string.event_composer_hint_recurrence);
            } else {
                try {
                    StringBuilder sb = new StringBuilder();
                    // The rule is parsed with ical4j. Only the four frequencies listed are
                    // described by the recurrence formatter, and any other frequency shows the
                    // unknown-recurrence text.
                    Recur recur = new RRule(rrule).getRecur();
                    String frequency = recur.getFrequency();
                    if (StringUtils.equalsIgnoreCase(frequency, "DAILY")
                            || StringUtils.equalsIgnoreCase(frequency, "WEEKLY")
                            || StringUtils.equalsIgnoreCase(frequency, "MONTHLY")
                            || StringUtils.equalsIgnoreCase(frequency, "YEARLY")) {
                        EventRecurrence evtRec = new EventRecurrence();
                        // The formatter receives the rule re-serialised by ical4j and a start time
                        // taken from eventStart, which it can use for the repeat description.
                        evtRec.parse(recur.toString());
                        Time t = new Time();
                        t.set(this.eventStart.getMillis());
                        evtRec.setStartDate(t);
                        sb.append(EventRecurrenceFormatter.getRepeatString(this, getResources(), evtRec, false));
                    } else {
                        sb.append(getString(R.string.error_msg_unknown_recurrence));
                    }
                    Date until = recur.getUntil();
                    // An UNTIL date adds a suffix of the form " until <day-of-week> <medium
                    // date>", using the default locale for the weekday and the device's medium
                    // date format.
                    if (null != until) {
                        sb.append(" ").append(getString(R.string.event_recurrence_until)).append(" ");
                        if (null == repeatDayOfWeekFormat) {
                            repeatDayOfWeekFormat = new SimpleDateFormat("E ", Locale.getDefault());
                        }
                        sb.append(repeatDayOfWeekFormat.format(until)).append(" ");
                        if (null == repeatDateFormat) {
                            repeatDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
                        }
                        sb.append(repeatDateFormat.format(until));
                    }
                    this.repeatTime.setText(sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    this.repeatTime.setText(R.string.error_msg_unknown_recurrence);
                }
            }
        }
    }

    @Override
    public boolean isRsvpRequired() {
        // A disabled switch counts as not required, even if it is still checked.
        return this.rsvp.isEnabled() && this.rsvp.isChecked();
    }

    @Override
    public void setRsvpRequired(boolean value) {
        // Detach listener, avoid duplicate calls
        this.rsvp.setOnCheckedChangeListener(null);
        this.rsvp.setChecked(value);
        this.rsvp.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isRsvpRequiredAvailable() {
        return this.rsvp.isEnabled();
    }

    @Override
    public void setRsvpRequiredAvailable(boolean value) {
        this.rsvp.setEnabled(value);
    }

    @Override
    public boolean isRsvpPublic() {
        return this.publishRsvp.isEnabled() && this.publishRsvp.isChecked();
    }

    @Override
    public void setRsvpPublic(boolean value) {
        this.publishRsvp.setChecked(value);
    }

    @Override
    public void setRsvpPublicAvailable(boolean value) {
        this.publishRsvp.setEnabled(value);
    }

    @NonNull
    @Override
    public List<Reminder> getReminders() {
        // Returns the live list when present, so callers see later additions. Otherwise it returns
        // an immutable empty list.
        return null != this.reminders ? this.reminders : Collections.<Reminder>emptyList();
    }

    @Override
    public void addReminder(@NonNull Reminder reminder) {
        // Inflate the entry for displaying the reminder
        View layout = getLayoutInflater().inflate(R.layout.activity_compose_event_notification_entry,
                reminderContainer, false);

        // Print the time before, including handling of special case '0' minutes ("At time of event")
        Period timeBefore = reminder.getTime();
        // A zero period shows the first entry of the preset-times array. Other periods are printed
        // by the period formatter from TimeUtils.
        if(Period.ZERO.equals(timeBefore)) {
            ((TextView) layout.findViewById(android.R.id.text1))
                    .setText(getResources().getStringArray(R.array.fragment_edit_reminder_preset_times)[0]);
        } else {
            if(null == this.reminderFormatter) {
                this.reminderFormatter = TimeUtils.getPeriodFormatter(this);
            }
            ((TextView) layout.findViewById(android.R.id.text1))
                    .setText(this.reminderFormatter.print(reminder.getTime()));
        }

        // Remove reminder on click
        layout.findViewById(android.R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry's position is looked up when clicked rather than captured earlier,
                // because earlier removals shift the indices. The same index removes both the
                // model and the view.
                int myIndex = reminderContainer.indexOfChild((ViewGroup) v.getParent());
                reminders.remove(myIndex);
                reminderContainer.removeViewAt(myIndex);
            }
        });

        // Add views and model
        if(null == this.reminders) {
            this.reminders = new ArrayList<Reminder>();
        }
        this.reminders.add(reminder);
        // Each entry is inserted before the container's last child, so that child stays at the end
        // and entries keep the order in which they were added.
        this.reminderContainer.addView(layout, reminderContainer.getChildCount() - 1);
    }

    @Override
    public int getColor() {
        return this.chosenColor;
    }

    @Override
    public void setColor(int color) {
        this.chosenColor = color;
        // Zero restores the default text color, hint and primary app bar color. Any other value
        // tints both the label and the app bar.
        if(color == 0) {
            this.eventColor.setTextColor(getResources().getColor(R.color.material_primary_text_light_theme));
            this.eventColor.setText(R.string.event_composer_hint_default_color);
            this.appBar.setBackgroundColor(getResources().getColor(R.color.color_primary));
        } else {
            this.eventColor.setTextColor(color);
            this.eventColor.setText(R.string.event_composer_hint_custom_color);
            this.appBar.setBackgroundColor(color);
        }
    }

    @Nullable
    @Override
    public String getNotes() {
        // An empty notes field gives null, unlike getEventTitle, which returns an empty string.
        return this.notes.getText().length() > 0 ? this.notes.getText().toString() : null;
    }

    @Override
    public void setNotes(@Nullable String notes) {
        this.notes.setText(notes);
    }

    @Override
    public boolean isSendAlert() {
        // As with RSVP, a disabled switch reads as false whatever its checked state.
        return this.sendAlert.isEnabled() && this.sendAlert.isChecked();
    }

    @Override
    public void setSendAlert(boolean value) {
        this.sendAlert.setChecked(value);
    }

    @Override
    public void setSendAlertAvailable(boolean value) {
        this.sendAlert.setEnabled(value);
    }

    @Override
    public void showInputFields(boolean on) {
        if(on) {
            // Child 0 and child 1 of the switcher are swapped only when needed, so repeated calls
            // with the same value change nothing.
            if(0 == viewSwitcher.getDisplayedChild()) {
                viewSwitcher.showNext();
            }
        } else {
            if(1 == viewSwitcher.getDisplayedChild()) {
                viewSwitcher.showPrevious();
            }
        }
    }

    @Override
    public void showActionProgress(@NonNull String message) {
        ProgressUtils.showProgressDialog(this, message);
    }

    @Override
    public void dismissActionProgress() {
        ProgressUtils.dismissProgressDialog(this);
    }

    @Override
    public void showActionSuccess(@NonNull List<String> addedICalEvents, @NonNull String message) {
        // The result is set but the screen stays open. Closing happens only through dismiss or the
        // discard dialog.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT_EVENTS, new ArrayList<String>(addedICalEvents)));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showActionError(@Nullable Throwable error, @NonNull String message) {
        ProgressUtils.showError(this, error, message);
    }

    @Override
    public void showLoadEventError(@Nullable Throwable error, @NonNull String message) {
        ProgressUtils.showError(this, error, message);
    }

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner selections are routed by source to the matching editor callback. The setters
        // above mute these during programmatic changes.
        if (parent == this.calendarName) {
            this.eventEditor.onCalendarSelected(this, position);
        } else if (parent == this.eventType) {
            this.eventEditor.onEventCategorySelected(this, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        if(view == this.rsvp) {
            this.eventEditor.onRsvpRequiredChanged(this, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Each date or time label records which end it edits before opening a picker seeded with
        // that end's current value.
        if(v == this.startDate) {
            this.pickerMode = PICKER_MODE_START_TIME;
            showDatePicker(this.eventStart);
        } else if(v == startTime) {
            this.pickerMode = PICKER_MODE_START_TIME;
            showTimePicker(this.eventStart);
        } else if(v == endDate) {
            this.pickerMode = PICKER_MODE_END_TIME;
            showDatePicker(this.eventEnd);
        } else if(v == endTime) {
            this.pickerMode = PICKER_MODE_END_TIME;
            showTimePicker(this.eventEnd);
        } else if(v == repeatTime) {
            RecurrencePickerDialogFragment dlg = new RecurrencePickerDialogFragment();
            Bundle args = new Bundle();
            // The recurrence picker receives the event start and the current rule, if there is
            // one, under the bundle keys it reads.
            args.putLong("bundle_event_start_time", this.eventStart.getMillis());
            if(null != this.rrule) {
                args.putString("bundle_event_rrule", this.rrule);
            }
            dlg.setArguments(args);
            dlg.setOnRecurrenceSetListener(this);
            dlg.show(getSupportFragmentManager(), FRAGMENT_TAG_RECURRENCE_PICKER);
        } else if(v == eventColor) {
            // With no custom color, the dialog opens on the selected calendar's default color from
            // defaultColors.
            ChooseColorDialog dialog = ChooseColorDialog.newInstance(chosenColor == 0 ?
                    defaultColors[calendarName.getSelectedItemPosition()] : chosenColor);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_COLOR_PICKER);
        }
    }

    @Override
    public void onColorSelected(ChooseColorDialog dialog, int color) {
        // The color is passed to the editor. The field and app bar change only when setColor is
        // called.
        this.eventEditor.onColorSelected(this, color);
    }
}
