/*
 * Callbacks the event form makes into its editor. The form hands itself over through setInputForm,
 * then reports each user edit with itself as the argument so the editor can update related fields.
 */
package com.valrenex.firsttouch.calendar.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.calendar.model.Reminder;

import org.joda.time.DateTime;

public interface EventInputFormListener {
	void setInputForm(@NonNull EventInputForm form);

	void onCalendarSelected(@NonNull EventInputForm form, int index);

	void onEventCategorySelected(@NonNull EventInputForm form, int index);

	void onEventStartChanged(@NonNull EventInputForm form, @NonNull DateTime eventStart);

	void onEventEndChanged(@NonNull EventInputForm form, @NonNull DateTime eventEnd);

	void onRsvpRequiredChanged(@NonNull EventInputForm form, boolean rsvpRequired);

	void onRecurrenceRuleChanged(@NonNull EventInputForm form, @Nullable String rrule);

	void onAddReminder(@NonNull EventInputForm form, @NonNull Reminder reminder);

	/**
	 * Called when a color is selected.
	 */
	void onColorSelected(@NonNull EventInputForm form, int color);

	/**
	 * Fired when the user confirms the form; the implementer decides whether to validate and
	 * submit.
	 */
	void onInputCompleted(@NonNull EventInputForm form);
}
