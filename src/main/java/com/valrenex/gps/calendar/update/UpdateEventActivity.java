/*
 * Activity for editing an existing event that supplies FirstTouchEventUpdater as its editor and
 * implements the opponent and uniform fields of the input form. The updater receives the event ID
 * from this activity and drives the form through these setters.
 */
package com.valrenex.gps.calendar.update;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.gps.R;
import com.valrenex.gps.calendar.edit.FirstTouchEventInputForm;
import com.valrenex.tokknox.app.ActivityLauncher;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class UpdateEventActivity extends com.valrenex.firsttouch.calendar.update.UpdateEventActivity
	implements FirstTouchEventInputForm {
	@InjectView(R.id.opponentAndUniformSection)
	private View opponentAndUniformSection;
	@InjectView(R.id.opponent)
	private AutoCompleteTextView opponent;
	private ArrayAdapter<String> opponentAdapter;
	@InjectView(R.id.uniform)
	private AutoCompleteTextView uniform;
	private ArrayAdapter<String> uniformAdapter;

	@NonNull
	@Override
	protected EventEditor createEventEditor() {
		// The event ID is set before returning because the updater's onStart throws without it.
		final FirstTouchEventUpdater updater = RoboGuice.getInjector(this).getInstance(FirstTouchEventUpdater.class);
		updater.setEventId(getEventId());
		return updater;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Suggestions appear after one typed character.
		opponent.setThreshold(1);
		uniform.setThreshold(1);
	}

	@Nullable
	@Override
	public String getOpponent() {
		// Returns an empty string when the field is blank.
		return opponent.getText().toString();
	}

	@Override
	public void setOpponent(@Nullable final String opponent) {
		this.opponent.setText(opponent);
	}

	@Override
	public void setOpponentHistory(@NonNull final List<String> opponents) {
		// The adapter is created on the first call; later calls replace its contents instead.
		if (opponentAdapter == null) {
			opponentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
			opponent.setAdapter(opponentAdapter);
		} else {
			opponentAdapter.clear();
		}
		opponentAdapter.addAll(opponents);
		opponentAdapter.notifyDataSetChanged();
	}

	@Override
	public void setOpponentEditable(final boolean editable) {
		// Opponent and uniform share one section, so the last call to either setter decides its
		// visibility.
		opponentAndUniformSection.setVisibility(editable ? View.VISIBLE : View.GONE);
	}

	@Nullable
	@Override
	public String getUniform() {
		return uniform.getText().toString();
	}

	@Override
	public void setUniform(@Nullable final String uniform) {
		this.uniform.setText(uniform);
	}

	@Override
	public void setUniformHistory(@NonNull final List<String> uniforms) {
		if (uniformAdapter == null) {
			uniformAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
			uniform.setAdapter(uniformAdapter);
		} else {
			uniformAdapter.clear();
		}
		uniformAdapter.addAll(uniforms);
		uniformAdapter.notifyDataSetChanged();
	}

	@Override
	public void setUniformEditable(final boolean editable) {
		// Hiding the uniform also hides the opponent field in the same section.
		opponentAndUniformSection.setVisibility(editable ? View.VISIBLE : View.GONE);
	}

	@Override
	@NonNull
	protected Intent createAlertComposerIntent(@NonNull String eventId, @NonNull String subject,
											   @NonNull String message) {
		// The subject extra is read from the preset string resource; the message extra is added
		// only when it is not blank.
		final Intent i = ActivityLauncher
			.createActivityIntentFromResourceString(
				this, R.string.appconfig_alerts_compose_alert_activity_class)
			.putExtra("Extras.relatedEventId", eventId)
			.putExtra("Extras.newAlertSubject",
				getString(R.string.preset_alert_subject_change_notice));
		if (StringUtils.isNotBlank(message)) {
			i.putExtra("Extras.newAlertMessage", message);
		}
		return i;
	}
}
