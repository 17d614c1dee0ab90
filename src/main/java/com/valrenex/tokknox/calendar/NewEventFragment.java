/*
 * Collects a new event's title and target calendar, then hands control to the host activity once
 * both are set. The title comes back from ChooseEventTitleActivity through onActivityResult and is
 * kept across recreation in the saved-state bundle. The calendar spinner is filled from a
 * SpiceCalendarsSource whose listener is attached in onStart and detached in onStop. onStart calls
 * load(true); if the source reports a cache miss, the listener calls load() again. The getters map
 * the spinner's selected position into the calendars list, which stays index-aligned with the
 * spinner's names.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * First step of a new event: the title, chosen on ChooseEventTitleActivity (which keeps the title
 * history), and the calendar, one of the user's writable calendars. The edit-details button hands
 * both to the host activity.
 */
public class NewEventFragment extends Fragment {

    /**
     * The host passes this fragment back in, then reads the title and calendar through the public
     * getters.
     */
    public interface OnEditDetailsListener {
        void onEditDetails(NewEventFragment fragment);
    }

    /**
     * Bundle key under which onSaveInstanceState stores the title and onCreate reads it back.
     */
    private static final String STATE_KEY_TITLE = "StateKey.title";
    /**
     * Request code that onActivityResult uses to tell the title chooser's answer apart from other
     * results.
     */
    private static final int REQ_CODE_CHOOSE_TITLE = 1;

    /**
     * Set only from saved state or from a RESULT_OK title result, so it is null on a fresh screen;
     * onEditDetailsButtonClicked treats null as a missing title.
     */
    protected String title;

    private OnEditDetailsListener listener;
    private CalendarsSource calSource;
    private CalendarsSource.CalendarsSourceListener calSourceListener;
    /**
     * Writable calendars in the same order as the names in calendarNames, so one spinner position
     * indexes both.
     */
    private final List<Calendar> calendars = new ArrayList<>();
    private ArrayAdapter<String> calendarNames;
    private TextView titleView;
    private Spinner calendarSpinner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnEditDetailsListener.
        listener = (OnEditDetailsListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, before onCreateView copies it into titleView, so a recreated screen
            // shows the chosen title again.
            title = savedInstanceState.getString(STATE_KEY_TITLE);
        }

        // Created once per fragment instance; it is only used while the listener is attached,
        // between onStart and onStop.
        calSource = new SpiceCalendarsSource();
        calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
            @Override
            public void onCalendarsLoaded(CalendarsSource source, CalendarsList list) {
                setCalendars(list);
            }

            @Override
            public void onCalendarsNotFoundInCache(CalendarsSource source) {
                // On a cache miss a plain load is started, and its list arrives through
                // onCalendarsLoaded.
                calSource.load();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_event, container, false);

        titleView = (TextView) layout.findViewById(R.id.eventTitle);
        // On first creation title is null, so the view starts empty until a title is chosen.
        titleView.setText(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer returns to onActivityResult under REQ_CODE_CHOOSE_TITLE.
                startActivityForResult(new Intent(getActivity(), ChooseEventTitleActivity.class),
                        REQ_CODE_CHOOSE_TITLE);
            }
        });

        // Starts empty; setCalendars fills it each time the source reports a list.
        calendarNames = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        calendarNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarSpinner = (Spinner) layout.findViewById(R.id.calendarName);
        calendarSpinner.setAdapter(calendarNames);

        layout.findViewById(R.id.editDetailsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditDetailsButtonClicked();
            }
        });
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before load is called so that the loaded list, or a cache
        // miss, is delivered to it.
        calSource.addListener(calSourceListener);
        ((SpiceCalendarsSource) calSource).start(getActivity());
        calSource.load(true);
    }

    @Override
    public void onStop() {
        ((SpiceCalendarsSource) calSource).stop();
        // Undoes onStart in reverse order: the source is stopped first, then the listener is
        // removed.
        calSource.removeListener(calSourceListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY_TITLE, title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_CHOOSE_TITLE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // A cancelled or other non-OK result leaves the current title unchanged.
                title = data.getStringExtra(ChooseEventTitleActivity.EXTRA_TITLE);
                titleView.setText(title);
            }
        } else {
            // Results with any other request code go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Goes on to the details when a title is given and a calendar is chosen.
     */
    public void onEditDetailsButtonClicked() {
        // isBlank treats null, "" and whitespace-only titles such as "  " as missing, and shows
        // the toast.
        if (StringUtils.isBlank(title)) {
            Toast.makeText(getActivity(), R.string.error_msg_event_title_missing, Toast.LENGTH_SHORT).show();
        } else if (getSelectedCalendar() != null) {
            listener.onEditDetails(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getCalendarId() {
        Calendar cal = getSelectedCalendar();
        return cal != null ? cal.getId() : null;
    }

    public String getCalendarName() {
        Calendar cal = getSelectedCalendar();
        return cal != null ? cal.getName() : null;
    }

    /**
     * The calendar's own colour made opaque, or the default team or personal calendar colour.
     */
    public int getCalendarColor() {
        Calendar cal = getSelectedCalendar();
        if (cal == null) {
            // Returns 0 when no calendar is selected.
            return 0;
        }
        if (cal.getInfo() != null) {
            // The OR sets the alpha byte to FF and keeps the RGB bytes, so 0x00336699 becomes
            // 0xFF336699.
            return 0xFF000000 | cal.getInfo().color;
        }
        // A blank org id picks calendar_user; any other value picks calendar_team.
        return getResources().getColor(StringUtils.isBlank(cal.getOrgId())
                ? R.color.calendar_user : R.color.calendar_team);
    }

    private Calendar getSelectedCalendar() {
        // Before onCreateView the spinner is null, so INVALID_POSITION (-1) is used, and the range
        // check below rejects it.
        int pos = calendarSpinner != null ? calendarSpinner.getSelectedItemPosition() : Spinner.INVALID_POSITION;
        // The upper bound also yields null when the spinner holds a position the current list no
        // longer has.
        return (pos >= 0 && pos < calendars.size()) ? calendars.get(pos) : null;
    }

    private void setCalendars(CalendarsList list) {
        // Both lists are cleared so that a second delivery replaces the entries instead of
        // appending them, which keeps the two lists index-aligned.
        calendars.clear();
        calendarNames.clear();
        // Only calendars the user may write to can take the new event.
        for (Calendar cal : list) {
            if (!cal.isReadOnly()) {
                calendars.add(cal);
                calendarNames.add(cal.getName());
            }
        }
        // Tells the spinner that its adapter's contents have changed so it redraws the names.
        calendarNames.notifyDataSetChanged();
    }
}
