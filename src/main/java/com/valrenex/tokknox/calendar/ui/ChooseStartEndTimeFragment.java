/*
 * Lets the user pick a start and an end date-time through four text views, each of which opens a
 * date or time picker for one part of one Calendar. onCreate seeds both Calendars from the
 * arguments, or from saved state after recreation, and onCreateView renders them. Every later
 * change, from a picker or from a public setter, goes through a private setter that replaces the
 * field, refreshes the texts and recomputes the warnings. Only picker changes reach the
 * OnTimeChangedListener, and the public setters and setSelectionEnabled touch the views, so
 * onCreateView must have run first.
 */
package com.valrenex.tokknox.calendar.ui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.valrenex.tokknox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChooseStartEndTimeFragment extends Fragment {

    /**
     * Bundle keys shared by the arguments and the saved instance state, so onCreate can read
     * either source with the same key.
     */
    private static final String ARGS_LAYOUT_RES_ID = "ChooseStartEndTimeFrag.LayoutResId";
    private static final String ARGS_SELECTION_ENABLED = "ChooseStartEndTimeFrag.SelectionEnabled";
    private static final String ARGS_START_TIME = "ChooseStartEndTimeFrag.StartTime";
    private static final String ARGS_END_TIME = "ChooseStartEndTimeFrag.EndTime";

    /**
     * -1 marks a layout that was never read; onCreate throws if the arguments leave it at -1.
     */
    private int layoutResId = -1;
    /**
     * Both start at the current moment only as placeholders; onCreate overwrites their time, and
     * the setters later replace the objects themselves.
     */
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();

    /**
     * Built lazily on the first view update, because building them needs the activity through
     * getActivity().
     */
    private DateFormat dateFormat;
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat timeFormat;

    private TextView startDateBtn;
    private TextView startTimeBtn;
    private TextView endDateBtn;
    private TextView endTimeBtn;
    private View startTimeWarning;
    private View endTimeWarning;

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system recreates
     * from its arguments has a null listener and picker changes are then not reported.
     */
    private OnTimeChangedListener listener;

    private boolean selectionEnabled = true;

    /**
     * Times travel as epoch milliseconds, so the caller's Calendar objects are not kept and their
     * time zone is not carried over; the fragment's own Calendars use the default zone.
     */
    public static ChooseStartEndTimeFragment newInstance(@LayoutRes int layoutResId, @NonNull Calendar start,
                                                         @NonNull Calendar end, boolean selectionEnabled,
                                                         OnTimeChangedListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARGS_LAYOUT_RES_ID, layoutResId);
        args.putBoolean(ARGS_SELECTION_ENABLED, selectionEnabled);
        args.putLong(ARGS_START_TIME, start.getTimeInMillis());
        args.putLong(ARGS_END_TIME, end.getTimeInMillis());
        ChooseStartEndTimeFragment frag = new ChooseStartEndTimeFragment();
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the missing-value sentinel for both times; saved-state values, read next, override
        // the arguments because they hold the user's later edits.
        long startTimeMs = -1;
        long endTimeMs = -1;
        Bundle args = getArguments();
        if (args != null) {
            layoutResId = args.getInt(ARGS_LAYOUT_RES_ID, -1);
            startTimeMs = args.getLong(ARGS_START_TIME, -1);
            endTimeMs = args.getLong(ARGS_END_TIME, -1);
            selectionEnabled = args.getBoolean(ARGS_SELECTION_ENABLED, true);
        }
        if (savedInstanceState != null) {
            startTimeMs = savedInstanceState.getLong(ARGS_START_TIME, startTimeMs);
            endTimeMs = savedInstanceState.getLong(ARGS_END_TIME, endTimeMs);
        }

        // A missing layout or time raises IllegalArgumentException instead of falling back to a
        // default.
        if (-1 == layoutResId) {
            throw new IllegalArgumentException("Layout resource ID is not found in fragment arguments");
        }

        if (-1 == startTimeMs) {
            throw new IllegalArgumentException("Start time is not found in fragment arguments");
        } else {
            startTime.setTimeInMillis(startTimeMs);
        }

        if (-1 == endTimeMs) {
            throw new IllegalArgumentException("End time is not found in fragment arguments");
        } else {
            endTime.setTimeInMillis(endTimeMs);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the arguments, so onCreate reads the times back over the
        // argument values and onCreateView reads the enabled flag.
        outState.putLong(ARGS_START_TIME, startTime.getTimeInMillis());
        outState.putLong(ARGS_END_TIME, endTime.getTimeInMillis());
        outState.putBoolean(ARGS_SELECTION_ENABLED, selectionEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller's layout must contain views with the ids startDate, startTime, endDate,
        // endTime, startTimeWarning and endTimeWarning; if one is absent, a call on it below
        // throws NullPointerException.
        View layout = inflater.inflate(layoutResId, container, false);

        // Start date
        startDateBtn = (TextView) layout.findViewById(R.id.startDate);
        startDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        // The copy keeps hour, minute, second and millisecond of the current start
                        // while set(year, month, day) replaces only the date, so a start at 09:30
                        // moved to another day stays at 09:30. A fresh object is used because
                        // setStartTime stores it as the new field.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(startTime.getTimeInMillis());
                        newDate.set(year, monthOfYear, dayOfMonth);
                        setStartTime(newDate, true);
                    }
                }, startTime);
            }
        });

        // Start time
        startTimeBtn = (TextView) layout.findViewById(R.id.startTime);
        startTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialogFragment fragment, int hourOfDay, int minute) {
                        // Only hour of day and minute change; date, seconds and milliseconds come
                        // from the current start, so 14:05:30 set to 16:20 becomes 16:20:30 on the
                        // same day.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(startTime.getTimeInMillis());
                        newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newDate.set(Calendar.MINUTE, minute);
                        setStartTime(newDate, true);
                    }
                }, startTime);
            }
        });

        // End date
        endDateBtn = (TextView) layout.findViewById(R.id.endDate);
        endDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Same date-only change as for the start, made on a copy of endTime.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(endTime.getTimeInMillis());
                        newDate.set(year, monthOfYear, dayOfMonth);
                        setEndTime(newDate, true);
                    }
                }, endTime);
            }
        });

        // End time
        endTimeBtn = (TextView) layout.findViewById(R.id.endTime);
        endTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialogFragment fragment, int hourOfDay, int minute) {
                        // Same time-only change as for the start, made on a copy of endTime.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(endTime.getTimeInMillis());
                        newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newDate.set(Calendar.MINUTE, minute);
                        setEndTime(newDate, true);
                    }
                }, endTime);
            }
        });

        // Update views and warnings
        startTimeWarning = layout.findViewById(R.id.startTimeWarning);
        endTimeWarning = layout.findViewById(R.id.endTimeWarning);

        updateStartTimeView();
        updateEndTimeView();
        updateWarningViews();

        // On first creation the enabled state comes from the arguments; after recreation it comes
        // from the saved state.
        if (savedInstanceState == null) {
            // Get selection enabled or disabled state from fragment arguments
            Bundle args = getArguments();
            if (args != null) {
                setSelectionEnabled(args.getBoolean(ARGS_SELECTION_ENABLED, true));
            } else {
                setSelectionEnabled(true);
            }
        } else {
            setSelectionEnabled(savedInstanceState.getBoolean(ARGS_SELECTION_ENABLED, true));
        }

        return layout;
    }

    /**
     * The picker opens on the year, month and day the Calendar holds when the button is clicked;
     * the chosen date comes back only through dateListener.
     */
    private void showDatePicker(CalendarDatePickerDialogFragment.OnDateSetListener dateListener, Calendar time) {
        CalendarDatePickerDialogFragment dialog = CalendarDatePickerDialogFragment.newInstance(dateListener,
                time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        dialog.show(getFragmentManager(), "DatePikcerDialog");
    }

    /**
     * Preselects the Calendar's current hour and minute; the chosen time comes back only through
     * timeListener.
     */
    private void showTimePicker(RadialTimePickerDialogFragment.OnTimeSetListener timeListener, Calendar time) {
        RadialTimePickerDialogFragment dialog = RadialTimePickerDialogFragment.newInstance(timeListener,
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        dialog.show(getFragmentManager(), "TimePickerDialog");
    }

    /**
     * Rewrites both start texts from startTime, then refreshes the warnings because a new start
     * can make the range valid or invalid.
     */
    private void updateStartTimeView() {
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        }
        if (dayOfWeekFormat == null) {
            // The pattern "E " gives the short weekday name plus a trailing space, which is put in
            // front of the medium date.
            dayOfWeekFormat = new SimpleDateFormat("E ", Locale.getDefault());
        }
        Date d = startTime.getTime();
        startDateBtn.setText(dayOfWeekFormat.format(d) + dateFormat.format(d));
        if (timeFormat == null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        }
        startTimeBtn.setText(timeFormat.format(startTime.getTime()));

        updateWarningViews();
    }

    private void updateEndTimeView() {
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        }
        if (dayOfWeekFormat == null) {
            dayOfWeekFormat = new SimpleDateFormat("E ", Locale.getDefault());
        }
        Date d = endTime.getTime();
        endDateBtn.setText(dayOfWeekFormat.format(d) + dateFormat.format(d));
        if (timeFormat == null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        }
        endTimeBtn.setText(timeFormat.format(endTime.getTime()));

        updateWarningViews();
    }

    private void updateWarningViews() {
        // The range is valid only when the end is strictly after the start, so equal times, both
        // at 10:00 on the same day for example, show both warnings. INVISIBLE rather than GONE
        // keeps their layout space when they toggle.
        boolean valid = endTime.after(startTime);
        startTimeWarning.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
        endTimeWarning.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Changes the start without notifying the listener. The Calendar is stored as given, not
     * copied, so a caller who later changes it alters this fragment's start without refreshing the
     * views.
     */
    public void setStartTime(@NonNull Calendar date) {
        if (date == null) {
            throw new IllegalArgumentException("Time must not be null");
        } else {
            setStartTime(date, false);
        }
    }

    private void setStartTime(@NonNull Calendar date, boolean notifyListener) {
        startTime = date;
        updateStartTimeView();
        // Only picker-driven changes pass true here, and the listener receives the stored Calendar
        // itself.
        if (notifyListener && listener != null) {
            listener.onStartTimeChanged(ChooseStartEndTimeFragment.this, startTime);
        }
    }

    /**
     * Same contract as setStartTime, applied to the end.
     */
    public void setEndTime(@NonNull Calendar date) {
        if (date == null) {
            throw new IllegalArgumentException("Time must not be null");
        } else {
            setEndTime(date, false);
        }
    }

    private void setEndTime(@NonNull Calendar date, boolean notifyListener) {
        endTime = date;
        updateEndTimeView();
        if (notifyListener && listener != null) {
            listener.onEndTimeChanged(ChooseStartEndTimeFragment.this, endTime);
        }
    }

    /**
     * Turns all four buttons on or off. While disabled, both warnings stay hidden whatever the
     * range; re-enabling recomputes them from the current times.
     */
    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        startDateBtn.setEnabled(enabled);
        startTimeBtn.setEnabled(enabled);
        endDateBtn.setEnabled(enabled);
        endTimeBtn.setEnabled(enabled);
        if (enabled) {
            updateWarningViews();
        } else {
            startTimeWarning.setVisibility(View.INVISIBLE);
            endTimeWarning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives picker-driven changes only, with the fragment as sender so one listener can tell
     * several instances apart.
     */
    public interface OnTimeChangedListener {
        void onStartTimeChanged(ChooseStartEndTimeFragment sender, Calendar time);
        void onEndTimeChanged(ChooseStartEndTimeFragment sender, Calendar time);
    }
}
