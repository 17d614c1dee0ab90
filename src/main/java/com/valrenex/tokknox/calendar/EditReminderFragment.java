/*
 * Lets the user set a reminder's time as a Joda Period, either from a preset list or from custom
 * day, hour and minute spinners, with a radio group choosing the mode. newInstance stores the
 * reminder and its position as arguments; onCreate reads them, or the saved state after
 * recreation, and builds the spinner adapters. onCreateView wires the spinners and radio group,
 * and onViewStateRestored preselects the controls for an existing reminder only on first creation.
 * On Done, getChosenPeriod reads the controls, onPeriodChosen updates or creates the Reminder, and
 * the host receives it with its position through OnReminderEditedListener.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Reminder;

import org.joda.time.Period;

/**
 * This fragment should be instantiated with the `newInstance` factory method.
 */
public class EditReminderFragment extends Fragment {

    public static final String ARGS_KEY_REMINDER = "ArgsKey.reminder";
    public static final String ARGS_KEY_REMINDER_POSITION = "ArgsKey.reminderPos";

    /**
     * The default reminder times to be displayed in the spinner
     */
    private static final Period[] PRESET_TIME = {
            Period.ZERO,
            Period.minutes(5),
            Period.hours(1),
            Period.days(1)
    };

    /**
     * Assigned in onAttach by casting the activity; a host that does not implement the interface
     * throws ClassCastException.
     */
    private OnReminderEditedListener onReminderEditedListener;
    private ArrayAdapter<CharSequence> presetTimeAdapter;
    private Spinner presetTime;
    private IntegerRangeAdapter customDaysAdapter;
    private	Spinner customDays;
    private IntegerRangeAdapter customHoursAdapter;
    private Spinner customHours;
    private IntegerRangeAdapter customMinutesAdapter;
    private Spinner customMinutes;
    /**
     * The reminder to be edited/ created
     */
    private Reminder reminder;
    /**
     * -1 marks a new reminder; onCreate rejects a non-null reminder paired with a negative
     * position.
     */
    private int reminderPosition = -1;

    /*
     * Fragments must have empty constructor; use this factory method to instantiate fragment
     * @param position position of reminder in the fragment's client
     * @param reminder reminder to be edited, or `null` to create new reminder
     * @return a new instance of {@code EditReminderFragment}
     */
    public static EditReminderFragment newInstance(Reminder reminder, int position) {
        // A null reminder produces no arguments at all, so the fragment starts with reminder null
        // and position -1 whatever position was passed.
        if (null != reminder && position < 0) {
            throw new IllegalArgumentException("Position out of range");
        }

        EditReminderFragment frag = new EditReminderFragment();
        if (null != reminder) {
            Bundle args = new Bundle();
            args.putParcelable(ARGS_KEY_REMINDER, reminder);
            args.putInt(ARGS_KEY_REMINDER_POSITION, position);
            frag.setArguments(args);
        }
        return frag;
    }

    public EditReminderFragment() {
        /* Required empty public constructor */
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onReminderEditedListener = (OnReminderEditedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Define options menu
        setHasOptionsMenu(true);

        // After recreation the saved state is read instead of the arguments, which carries over a
        // reminder created by an earlier Done.
        if (null == savedInstanceState) {
            Bundle arg = getArguments();
            if (null != arg) {
                reminder = arg.getParcelable(ARGS_KEY_REMINDER);
                reminderPosition = arg.getInt(ARGS_KEY_REMINDER_POSITION, -1);
            }
        } else {
            reminder = savedInstanceState.getParcelable(ARGS_KEY_REMINDER);
            reminderPosition = savedInstanceState.getInt(ARGS_KEY_REMINDER_POSITION, -1);
        }

        if (null != reminder && reminderPosition < 0) {
            throw new IllegalArgumentException("Missing position of reminder in fragment arguments"
                    + " or saved instance state");
        }

        // Item order must match PRESET_TIME index by index, because getChosenPeriod and
        // onViewStateRestored translate between the two by position.
        presetTimeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.fragment_edit_reminder_preset_times,
                android.R.layout.simple_spinner_dropdown_item);

        // Inclusive ranges: 0 to 14 days, 0 to 23 hours and 0 to 59 minutes; a spinner position
        // plus getFrom gives the chosen number.
        customDaysAdapter = new IntegerRangeAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, 0, 14);

        customHoursAdapter = new IntegerRangeAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, 0, 23);

        customMinutesAdapter = new IntegerRangeAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, 0, 59);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_reminder, container, false);
        presetTime = (Spinner) view.findViewById(R.id.presetTime);
        presetTime.setAdapter(presetTimeAdapter);

        final TextView customDaysLabel = (TextView) view.findViewById(R.id.customDaysLabel);
        customDays = (Spinner) view.findViewById(R.id.customDays);
        customDays.setAdapter(customDaysAdapter);
        customDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is pluralized for the selected number, e.g. position 3 gives quantity
                // 3; with nothing selected, quantity 1 is used.
                customDaysLabel.setText(getResources().getQuantityString(R.plurals.numberOfDays,
                        customDaysAdapter.getFrom() + position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                customDaysLabel.setText(getResources().getQuantityString(R.plurals.numberOfDays, 1));
            }
        });

        final TextView customHoursLabel = (TextView) view.findViewById(R.id.customHoursLabel);
        customHours = (Spinner) view.findViewById(R.id.customHours);
        customHours.setAdapter(customHoursAdapter);
        customHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                customHoursLabel.setText(getResources().getQuantityString(R.plurals.numberOfHours,
                        customHoursAdapter.getFrom() + position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                customHoursLabel.setText(getResources().getQuantityString(R.plurals.numberOfHours, 1));
            }
        });

        final TextView customMinutesLabel = (TextView) view.findViewById(R.id.customMinutesLabel);
        customMinutes = (Spinner) view.findViewById(R.id.customMinutes);
        customMinutes.setAdapter(customMinutesAdapter);
        customMinutes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                customMinutesLabel.setText(
                        getResources().getQuantityString(R.plurals.numberOfMinutes,
                                customMinutesAdapter.getFrom() + position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                customMinutesLabel.setText(
                        getResources().getQuantityString(R.plurals.numberOfMinutes, 1));
            }
        });

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.content);
        // Checking one radio button enables its controls and disables the other set; any other
        // checked ID throws, and the options menu is invalidated so onCreateOptionsMenu runs
        // again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.presetLabel == checkedId) {
                    presetTime.setEnabled(true);
                    customDays.setEnabled(false);
                    customHours.setEnabled(false);
                    customMinutes.setEnabled(false);
                } else if (R.id.customLabel == checkedId) {
                    presetTime.setEnabled(false);
                    customDays.setEnabled(true);
                    customHours.setEnabled(true);
                    customMinutes.setEnabled(true);
                } else {
                    throw new UnsupportedOperationException("Unrecognized checked ID");
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Controls are preset only on first creation; after recreation the radio and spinner
        // selections come from the restored view state.
        if (null == savedInstanceState) {
            RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.content);

            if (null != reminder) {
                Period time = reminder.getTime();
                int i = 0;
                // Linear search leaves i at PRESET_TIME.length when nothing matches; Period.equals
                // compares field by field, e.g. Period.hours(1) matches index 2.
                for (Period preset: PRESET_TIME) {
                    if (preset.equals(time)) {
                        break;
                    }
                    ++i;
                }
                if (i < PRESET_TIME.length) {
                    radioGroup.check(R.id.presetLabel);
                    presetTime.setSelection(i);
                } else {
                    radioGroup.check(R.id.customLabel);
                    // Subtracting getFrom turns a value into a spinner position: 2 days, 0 hours
                    // and 30 minutes select positions 2, 0 and 30; any weeks, months or years in
                    // the period are not shown.
                    customDays.setSelection(time.getDays() - customDaysAdapter.getFrom());
                    customHours.setSelection(time.getHours() - customHoursAdapter.getFrom());
                    customMinutes.setSelection(time.getMinutes() - customMinutesAdapter.getFrom());
                }
            } else {
                // A new reminder starts in preset mode at the spinner's first entry, which
                // corresponds to PRESET_TIME[0], Period.ZERO.
                radioGroup.check(R.id.presetLabel);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for a new reminder, so a recreated fragment again has reminder null and
        // position -1.
        if (null != reminder) {
            outState.putParcelable(ARGS_KEY_REMINDER, reminder);
            outState.putInt(ARGS_KEY_REMINDER_POSITION, reminderPosition);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Done builds the period and reports it; other items go to the default handling.
        if (R.id.action_done == item.getItemId()) {
            onPeriodChosen(getChosenPeriod());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Retrieve the time set by the user on the UI
     */
    private Period getChosenPeriod() {
        Period result;
        // The checked radio button alone decides which controls supply the period.
        int checkedId = ((RadioGroup)getView().findViewById(R.id.content)).getCheckedRadioButtonId();
        if (R.id.presetLabel == checkedId) {
            // The spinner position indexes PRESET_TIME directly, relying on the resource array
            // having the same length and order.
            result = PRESET_TIME[presetTime.getSelectedItemPosition()];
        } else if (R.id.customLabel == checkedId) {
            // Joda's constructor takes years, months, weeks, days, hours, minutes, seconds and
            // millis; positions 1, 2 and 15 give 1 day, 2 hours and 15 minutes.
            result = new Period(
                    0, 0, 0,
                    customDays.getSelectedItemPosition() + customDaysAdapter.getFrom(),
                    customHours.getSelectedItemPosition() + customHoursAdapter.getFrom(),
                    customMinutes.getSelectedItemPosition() + customMinutesAdapter.getFrom(),
                    0, 0);
        } else {
            throw new UnsupportedOperationException("Unrecognized selected radio button");
        }
        return result;
    }

    /**
     * Once the `period` is chosen, this callback should be invoked. This method calls the client
     * to notify it actualize the selected period.
     */
    private void onPeriodChosen(Period period) {
        // An existing reminder is updated in place so its other fields are kept; a new one is
        // created and reported with position -1.
        if (null == reminder) {
            reminder = new Reminder(period);
        } else {
            reminder.setTime(period);
        }
        onReminderEditedListener.onReminderEdited(this, reminder, reminderPosition);
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow
     * interaction.
     */
    public interface OnReminderEditedListener {
        /**
         * Call this method to pass on a newly created reminder for the fragment's client to
         * actualize on
         * @param fragment   The fragment that originated the call
         * @param reminder   The newly modified reminder
         * @param position   The position of the given {@code reminder} in the client's data adapter
         */
        public void onReminderEdited(EditReminderFragment fragment, Reminder reminder, int position);
    }

    /**
     * Holds the numbers from..to inclusive as strings, so position p stands for the value from +
     * p; 0 to 14 gives 15 items.
     */
    private static class IntegerRangeAdapter extends ArrayAdapter<String> {

        private int from;

        public IntegerRangeAdapter(Context context, int resource, int from, int to) {
            super(context, resource);
            if (to < from) {
                throw new IllegalArgumentException("to must not be smaller than from");
            }

            this.from = from;
            final int count = to - from + 1;
            String[] data = new String[count];
            // Only the parameter from is advanced here; the field was assigned first and keeps the
            // range start that getFrom returns.
            for (int i = 0; i < count; ++i, ++from) {
                data[i] = Integer.toString(from);
            }
            addAll(data);
        }

        public int getFrom() {
            return from;
        }
    }

}
