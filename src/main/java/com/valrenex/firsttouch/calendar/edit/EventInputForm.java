/*
 * Contract for the view that shows the event form. The editor pushes choices, errors and progress
 * into it and reads the user's entries back when building an event. The indices it returns refer
 * to the lists it was last given.
 */
package com.valrenex.firsttouch.calendar.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.calendar.model.Reminder;

import java.util.List;

import org.joda.time.DateTime;

public interface EventInputForm {
	/**
	 * Names and colors are parallel, with colors[i] belonging to calendarNames.get(i).
	 */
	void setAvailableCalendars(@NonNull List<String> calendarNames, @NonNull int[] calendarColors);

	void setAvailableEventTitles(@NonNull List<String> titles);

	void setAvailableEventCategories(@NonNull List<String> categories);

	void showInputFields(boolean show);

	void showLoadCalendarsError(@Nullable Throwable error);

	void showLoadEventError(@Nullable Throwable error, @NonNull String message);

	void showActionProgress(@NonNull String progressMsg);

	void dismissActionProgress();

	/**
	 * Receives the raw iCalendar strings returned for the added events.
	 */
	void showActionSuccess(@NonNull List<String> addedICalEvents, @NonNull String message);

	void showAlertComposer(@NonNull String eventId, @NonNull String subject, @NonNull String message);

	void showActionError(@Nullable Throwable error, @NonNull String message);

	boolean isSendAlert();

	void setSendAlertAvailable(boolean show);

	void setSendAlert(boolean value);

	/**
	 * A negative value means no calendar is chosen; EventEditor.validate rejects it.
	 */
	int getSelectedCalendarIndex();

	void setSelectedCalendarIndex(int index);

	/**
	 * Index into the list passed to setAvailableEventCategories, which is mapped to its iCalendar
	 * name when the event is built.
	 */
	int getSelectedEventCategoryIndex();

	void setSelectedEventCategoryIndex(int index);

	@NonNull
	String getEventTitle();

	void setEventTitle(@Nullable String title);

	void showEventTitleError(boolean show);

	@NonNull
	DateTime getStart();

	void setStart(@NonNull DateTime start);

	@NonNull
	DateTime getEnd();

	void setEnd(@NonNull DateTime end);

	void showStartEndTimeError(boolean show);

	@Nullable
	String getLocation();

	void setLocation(@Nullable String location);

	@Nullable
	String getSubLocation();

	void setSubLocation(@Nullable String subLocation);

	@Nullable
	String getRecurrenceRule();

	void setRecurrenceRule(@Nullable String rrule);

	@Nullable
	String getNotes();

	void setNotes(@Nullable String notes);

	boolean isRsvpRequiredAvailable();

	boolean isRsvpRequired();

	void setRsvpRequired(boolean value);

	void setRsvpRequiredAvailable(boolean value);

	boolean isRsvpPublic();

	void setRsvpPublic(boolean value);

	void setRsvpPublicAvailable(boolean value);

	@NonNull
	List<Reminder> getReminders();

	void addReminder(@NonNull Reminder reminder);

	/**
	 * EventEditor treats zero as no color chosen.
	 */
	int getColor();

	void setColor(int color);

	/**
	 * Dismisses the event input form.
	 */
	void dismiss();
}
