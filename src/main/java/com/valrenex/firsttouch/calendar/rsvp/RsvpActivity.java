package com.valrenex.firsttouch.calendar.rsvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists who attends an event (extra FragArgKeys.EventId), who declined (with the excuse) and who
 * has not replied yet, in that order; tapping a person goes to the presenter.
 */
public class RsvpActivity extends TokKnoxInjectedActivity implements RsvpView {

	@Inject
	private RsvpPresenter presenter;

	private List<UserListItem> attending = new ArrayList<>();
	private List<UserListItem> notAttending = new ArrayList<>();
	private List<UserListItem> notYetReplied = new ArrayList<>();
	private ArrayAdapter<UserListItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rsvp);
		setUpAppBar(R.id.appBar);

		String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
		if (eventId == null) {
			throw new IllegalArgumentException("Missing event ID in intent");
		}

		adapter = new ArrayAdapter<UserListItem>(this, R.layout.activity_rsvp_list_item, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				UserListItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
				int status = attending.contains(item) ? R.string.fragment_rsvp_attending
						: notAttending.contains(item) ? R.string.fragment_rsvp_not_attending
						: R.string.fragment_rsvp_not_yet_replied;
				((TextView) view.findViewById(android.R.id.text2)).setText(item.getDescription() != null
						? getString(status) + ": " + item.getDescription() : getString(status));
				return view;
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				presenter.onUserClicked(adapter.getItem(position));
			}
		});

		presenter.setView(this);
		presenter.setEventId(eventId);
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
	public void setAttendingUsers(@NonNull List<? extends UserListItem> users) {
		attending = new ArrayList<>(users);
	}

	@Override
	public void setNotAttendingUsers(@NonNull List<? extends UserListItem> users) {
		notAttending = new ArrayList<>(users);
	}

	@Override
	public void setNotYetRepliedUsers(@NonNull List<? extends UserListItem> users) {
		notYetReplied = new ArrayList<>(users);
	}

	@Override
	public void show() {
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(attending);
		adapter.addAll(notAttending);
		adapter.addAll(notYetReplied);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showLoadEventError(@Nullable Throwable error) {
		Toast.makeText(this, R.string.error_msg_load_event, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showLoadUsersError(@Nullable Throwable error) {
		Toast.makeText(this, R.string.error_msg_load_users, Toast.LENGTH_LONG).show();
	}
}
