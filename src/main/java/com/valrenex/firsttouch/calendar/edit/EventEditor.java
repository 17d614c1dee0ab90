/*
 * Shared logic behind the event input form. It loads writable calendars, pushes calendar, title
 * and category choices into the form, reacts to form edits, and builds an Event once the input
 * validates. The lifecycle methods forward to the calendars loader and attach this object as its
 * listener. onCalendarsLoaded stores a sorted list whose positions match the indices the form
 * reports back. The form is attached through setInputForm and may be null, so pushes to it are
 * guarded. Subclasses decide what onInputCompleted does; the composer calls validate and sends the
 * result to its repository.
 */
package com.valrenex.firsttouch.calendar.edit;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public abstract class EventEditor
		implements EventInputFormListener, CalendarsLoader.Listener, ActivityLifeCycleListener {
	/**
	 * Null until the first load; once set, it holds only writable calendars, in display order.
	 */
	private List<Calendar> calendars;
	private EventInputForm form;

	private final CalendarsLoader calendarsLoader;
	private final EventTitleSource titleSource;
	private final EventFactory eventFactory;
	/**
	 * Parallel lists: index i of the displayed list names the category whose iCalendar value is
	 * index i of the other list. The constructor requires equal, non-zero sizes.
	 */
	private final List<String> displayedCategories;
	private final List<String> icalendarCategories;
	private final int defaultTeamCalendarColor;
	private final int defaultPersonalCalendarColor;

	protected EventEditor(@NonNull final CalendarsLoader calendarsLoader,
	                      @NonNull final EventTitleSource titleSource,
	                      @NonNull final Resources resources,
	                      @NonNull final EventFactory eventFactory) {
		this.calendarsLoader = calendarsLoader;
		this.titleSource = titleSource;
		this.eventFactory = eventFactory;

		displayedCategories = Arrays.asList(resources.getStringArray(R.array.event_categories_for_display));
		icalendarCategories = Arrays.asList(resources.getStringArray(R.array.event_categories_for_icalendar));
		if (displayedCategories.size() != icalendarCategories.size()) {
			throw new UnsupportedOperationException("Number of displayed categories and icalendar categories out of sync");
		}
		if (displayedCategories.isEmpty()) {
			throw new UnsupportedOperationException("Must define at least one category");
		}

		defaultTeamCalendarColor = resources.getColor(R.color.calendar_team);
		defaultPersonalCalendarColor = resources.getColor(R.color.calendar_user);
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		calendarsLoader.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		calendarsLoader.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		// The listener is attached before the loader starts, and load is skipped while one is
		// already running.
		calendarsLoader.setListener(this);
		calendarsLoader.onStart();
		if (!calendarsLoader.isLoading()) {
			calendarsLoader.load();
		}
	}

	@Override
	public void onStop() {
		calendarsLoader.onStop();
		// Mirrors onStart in reverse order.
		calendarsLoader.setListener(null);
	}

	@Override
	public void onCalendarsLoaded(@NonNull final List<Calendar> calendars, final boolean cached) {
		this.calendars = new ArrayList<>(calendars.size());
		for (final Calendar calendar : calendars) {
			// Only put writeable calendars
			if (!calendar.isReadOnly()) {
				this.calendars.add(calendar);
			}
		}

		// Team calendars (blank owner id) sort before personal ones, and each group sorts by name.
		// For example, team B, personal A and team A become team A, team B, personal A.
		Collections.sort(this.calendars, new Comparator<Calendar>() {
			@Override
			public int compare(final Calendar lhs, final Calendar rhs) {
				final boolean lhsIsPersonal = StringUtils.isNotBlank(lhs.getOwnerId());
				final boolean rhsIsPersonal = StringUtils.isNotBlank(rhs.getOwnerId());
				return (lhsIsPersonal != rhsIsPersonal)
						? (lhsIsPersonal ? 1 : -1)
						: lhs.getName().compareTo(rhs.getName());
			}
		});

		notifyAvailableCalendars();
		// Even an empty list counts as loaded, so the input fields are shown.
		onDataArrived();
	}

	@Override
	public void onLoadCalendarsError(@Nullable final Throwable error) {
		notifyLoadCalendarsError(error);
	}

	protected void notifyAvailableCalendars() {
		if (null != this.form) {
			final ArrayList<String> calendarNames = new ArrayList<>(calendars.size());
			// Colors are filled in the same order as names, so position i describes calendars[i].
			final int[] colors = new int[calendars.size()];
			int i = 0;
			for (final Calendar c : calendars) {
				calendarNames.add(c.getName());
				if (null != c.getInfo()) {
					// Forces the alpha byte to opaque, so 0x336699 becomes 0xff336699; calendars
					// without info use the team or personal default color instead.
					colors[i++] = 0xff000000 | c.getInfo().color;
				} else {
					colors[i++] = StringUtils.isNotBlank(c.getOwnerId()) ? defaultPersonalCalendarColor
							: defaultTeamCalendarColor;
				}
			}
			this.form.setAvailableCalendars(calendarNames, colors);
		}
	}

	protected void notifyLoadCalendarsError(@Nullable final Throwable error) {
		if (null != this.form) {
			this.form.showLoadCalendarsError(error);
		}
	}

	@Nullable
	protected EventInputForm getInputForm() {
		return this.form;
	}

	@Override
	public void setInputForm(@NonNull final EventInputForm form) {
		this.form = form;
		// Calendars are not pushed here; they reach the form through notifyAvailableCalendars
		// after a load.
		this.form.setAvailableEventTitles(titleSource.getSavedTitles());
		this.form.setAvailableEventCategories(displayedCategories);
	}

	@Override
	public void onCalendarSelected(@NonNull final EventInputForm form, final int calendarIndex) {
		// An index of -1 means nothing is selected and leaves the RSVP controls unchanged; other
		// indices refer to the sorted writable list.
		if (-1 != calendarIndex) {
			final Calendar selectedCal = calendars.get(calendarIndex);
			if (null != selectedCal) {
				// Personal calendars turn RSVP off and make both options unavailable; team
				// calendars require RSVP by default and offer the public option.
				if (StringUtils.isNotBlank(selectedCal.getOwnerId())) {
					// Personal Calendar
					form.setRsvpRequired(false);
					form.setRsvpRequiredAvailable(false);
					form.setRsvpPublic(false);
					form.setRsvpPublicAvailable(false);
				} else {
					// Team Calendar
					form.setRsvpRequired(true);
					form.setRsvpRequiredAvailable(true);
					form.setRsvpPublic(false);
					form.setRsvpPublicAvailable(true);
				}
			}
		}
	}

	@Override
	public void onEventCategorySelected(@NonNull final EventInputForm form, final int index) {
		// Not used
	}

	@Override
	public void onEventStartChanged(@NonNull final EventInputForm form, @NonNull final DateTime eventStart) {
		// Moving the start keeps the current duration: with start 10:00 and end 11:00, a new start
		// of 14:00 gives an end of 15:00. If the range is already inverted, only the start moves.
		final long durationMillis = form.getEnd().getMillis() - form.getStart().getMillis();
		if (durationMillis < 0) {
			form.setStart(eventStart);
		} else {
			form.setStart(eventStart);
			form.setEnd(eventStart.withDurationAdded(durationMillis, 1));
		}
		// Recomputed from the form after the update so the error reflects the final values.
		final boolean error = form.getStart().isAfter(form.getEnd());
		form.showStartEndTimeError(error);
	}

	@Override
	public void onEventEndChanged(@NonNull final EventInputForm form, @NonNull final DateTime eventEnd) {
		form.setEnd(eventEnd);
		final boolean error = form.getStart().isAfter(eventEnd);
		form.showStartEndTimeError(error);
	}

	@Override
	public void onRecurrenceRuleChanged(@NonNull final EventInputForm form, @Nullable final String rrule) {
		form.setRecurrenceRule(rrule);
	}

	@Override
	public void onRsvpRequiredChanged(@NonNull final EventInputForm form, final boolean rsvpRequired) {
		if (rsvpRequired) {
			// Public RSVP is reset to off in both cases; its option is offered only while RSVP is
			// required.
			form.setRsvpPublic(false);
			form.setRsvpPublicAvailable(true);
		} else {
			form.setRsvpPublic(false);
			form.setRsvpPublicAvailable(false);
		}
	}

	@Override
	public void onAddReminder(@NonNull final EventInputForm form, @NonNull final Reminder reminder) {
		form.addReminder(reminder);
	}

	@Override
	public void onColorSelected(@NonNull final EventInputForm form, final int color) {
		form.setColor(color);
	}

	@NonNull
	protected EventFactory getEventFactory() {
		return this.eventFactory;
	}

	protected boolean isAllDataReady() {
		// Only calendars are awaited here; a subclass can override this to wait for more data
		// before the fields are shown.
		return null != calendars;
	}

	protected void onDataArrived() {
		if (isAllDataReady()) {
			notifyShowInputFields(true);
		}
	}

	protected void notifyShowInputFields(final boolean value) {
		if (null != this.form) {
			this.form.showInputFields(value);
		}
	}

	@Nullable
	protected Calendar getCalendar(final int index) {
		// Returns null before the first load; an out-of-range index throws from List.get.
		return null != calendars ? calendars.get(index) : null;
	}

	protected int getCalendarIndex(@NonNull final String calendarId) {
		if (null != calendars) {
			int i = 0;
			for (final Calendar c : calendars) {
				if (StringUtils.equals(c.getId(), calendarId)) {
					return i;
				}
				++i;
			}
		}
		// Returns the position in the sorted writable list, or -1 when calendars are not loaded or
		// the id is not found.
		return -1;
	}

	@NonNull
	protected String getICalendarEventCategory(final int displayedEventCategoryIndex) {
		return icalendarCategories.get(displayedEventCategoryIndex);
	}

	/**
	 * Matches case-insensitively against the iCalendar names; with four categories an unmatched
	 * value maps to index 3.
	 */
	protected int getDisplayedEventCategory(final String icalendarEventCategory) {
		int index = 0;
		for (final String category : icalendarCategories) {
			if (StringUtils.equalsIgnoreCase(category, icalendarEventCategory)) {
				return index;
			}
			++index;
		}
		// Unknown categories fall back to the last displayed category
		return displayedCategories.size() - 1;
	}

	@Nullable
	protected Event validate(@NonNull final EventInputForm form) {
		if (!isAllDataReady()) {
			// Calling this before calendars load is an error, since createEvent indexes into the
			// list.
			throw new UnsupportedOperationException("Not all data is ready");
		}

		boolean valid = true;
		// A missing calendar fails validation without any field error being shown.
		if (form.getSelectedCalendarIndex() < 0) {
			valid = false;
		}

		// Every check runs even after a failure, so each error indicator is refreshed in one pass.
		if (StringUtils.isBlank(form.getEventTitle())) {
			// Input required
			form.showEventTitleError(true);
			valid = false;
		} else {
			form.showEventTitleError(false);
		}

		// Equal start and end times pass; only a start strictly after the end fails.
		final boolean startAfterEnd = form.getStart().isAfter(form.getEnd());
		if (startAfterEnd) {
			// Start time cannot be after end time
			form.showStartEndTimeError(true);
			valid = false;
		} else {
			form.showStartEndTimeError(false);
		}

		return valid ? createEvent() : null;
	}

	/**
	 * Reads from the attached form rather than a parameter, and expects validate to have passed so
	 * the calendar index is valid. Optional text fields are copied only when not blank.
	 */
	@NonNull
	protected Event createEvent() {
		// calendarId, summary, category, startTime, endTime
		final Event event = eventFactory.newEvent(calendars.get(form.getSelectedCalendarIndex()).getId(),
				form.getEventTitle(), getICalendarEventCategory(form.getSelectedEventCategoryIndex()),
				form.getStart(), form.getEnd());

		// Optional event location
		String location = form.getLocation();
		if (StringUtils.isNotBlank(location)) {
			event.setLocation(location);
		}

		// Optional event sublocation
		location = form.getSubLocation();
		if (StringUtils.isNotBlank(location)) {
			event.setSubLocation(location);
		}

		// Optional recurrence rule
		String rule = form.getRecurrenceRule();
		if (StringUtils.isNotBlank(rule)) {
			event.setRecurrenceRule(rule);
		}

		String notes = form.getNotes();
		if (StringUtils.isNotBlank(notes)) {
			event.setNotes(notes);
		}

		// Requiring RSVP sets a single role, player; otherwise no roles are set, while the public
		// flag is always copied.
		if (form.isRsvpRequired()) {
			final StringSet roles = new StringSet();
			roles.add("player");
			event.setRsvpRoles(roles);
		}
		event.setRsvpPublic(form.isRsvpPublic());

		final List<Reminder> reminders = form.getReminders();
		if (!reminders.isEmpty()) {
			event.setReminders(reminders);
		}

		final int eventColor = form.getColor();
		// A color of 0 is treated as no choice and is left off the event.
		if (eventColor != 0) {
			event.setColor(eventColor);
		}

		return event;
	}
}
