/*
 * Compose-new-event screen built on the shared edit activity. It swaps in its own layout and app
 * bar, supplies an EventComposer as the editor, and adds a single done action that hands the form
 * to that editor.
 */
package com.valrenex.firsttouch.calendar.compose;

import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.edit.EditEventActivity;
import com.valrenex.firsttouch.calendar.edit.EventEditor;

import roboguice.RoboGuice;

public class ComposeEventActivity extends EditEventActivity {
	@Override
	protected void setUpContentView() {
		setContentView(R.layout.activity_compose_event);
		setUpAppBar(R.id.appBar);
		final ActionBar ab = getSupportActionBar();
		if (null != ab) {
			// A null title leaves the bar empty, and the close icon takes the place of the usual
			// up arrow.
			ab.setTitle(null);
			ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}
	}

	@Override
	@NonNull
	protected EventEditor createEventEditor() {
		// Obtained through the RoboGuice injector, so the composer receives its loader, repository
		// and resources from there.
		return RoboGuice.getInjector(this).getInstance(EventComposer.class);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.simple_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		if (R.id.action_done == itemId) {
			// We have to let the listener decide what to do next.
			getEventEditor().onInputCompleted(this);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void showAlertComposer(@NonNull final String eventId, @NonNull final String subject,
	                              @NonNull final String message) {
		// Always throws, because this screen offers no alert composer.
		throw new UnsupportedOperationException("Should not reach here");
	}
}
