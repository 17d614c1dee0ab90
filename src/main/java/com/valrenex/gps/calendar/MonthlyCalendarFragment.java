/*
 * Shows a month-by-month calendar in a ViewPager, beside a sliding pane that holds an events list
 * child fragment. The host activity must implement SelectedDate. This fragment observes it and
 * passes the events of each newly selected date to the list fragment found under the tag
 * "EventListFragment". A button labelled with the current month's short name jumps to today's
 * page, and previous and next buttons step one page at a time. A time broadcast receiver,
 * registered only between onResume and onPause, keeps that label current.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.gps.calendar.model.SelectedDate;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.joda.time.DateTime;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MonthlyCalendarFragment extends Fragment {

	/**
	 * Page 0 shows the month of CALENDAR_START and page N the month N months later; CALENDAR_END
	 * is the first month with no page.
	 */
	final static DateTime CALENDAR_START = new DateTime(2013, 9, 1, 0, 0);
	final static DateTime CALENDAR_END = new DateTime(2040, 1, 1, 0, 0);

	private BroadcastReceiver timeChangedListener;
	private IntentFilter timeChangedFilter;

	private SelectedDate selectedDate;

	private SlidingPaneLayout slidingPane;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private TextView curMonthBtn;

	private DateTimeFormatter curMonthBtnFormatter;

	/**
	 * Runs on each change reported by the SelectedDate observable. It expects the tagged list
	 * fragment to exist: onCreateView adds it on first creation, and the child FragmentManager
	 * recreates it after a restore.
	 */
	private Observer selectedDateObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {

			EventsList eventsOnNewDate = selectedDate.getEvents();
			GpsEventsListFragment evtLstFrag = (GpsEventsListFragment) getChildFragmentManager().findFragmentByTag("EventListFragment");
			evtLstFrag.setEvents(eventsOnNewDate);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException unless the host activity implements SelectedDate;
		// onDetach removes the observer added here.
		selectedDate = (SelectedDate) activity;
		selectedDate.getObservable().addObserver(selectedDateObserver);
	}

	@Override
	public void onDetach() {
		selectedDate.getObservable().deleteObserver(selectedDateObserver);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Built once per fragment instance on the child FragmentManager, so the month pages are
		// nested in this fragment; onViewCreated attaches it to each new ViewPager.
		pagerAdapter = new MonthPagerAdapter(getChildFragmentManager());

		timeChangedListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				updateCurrentMonthButton(new DateTime());
			}
		};

		// The tick arrives every minute, and the other two actions cover manual clock and time
		// zone changes, so the label follows a month rollover.
		timeChangedFilter = new IntentFilter();
		timeChangedFilter.addAction(Intent.ACTION_TIME_TICK);
		timeChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		// MMM gives the short month name. No locale is set on the formatter, so
		// updateCurrentMonthButton falls back to the default locale when upper-casing.
		curMonthBtnFormatter = DateTimeFormat.forPattern("MMM");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_monthly_calendar, container, false);

		slidingPane = (SlidingPaneLayout) layout.findViewById(R.id.slidingPane);

		pager = (ViewPager) layout.findViewById(R.id.pager);

		// Added only on first creation, because after a restore the child FragmentManager
		// recreates the tagged fragment itself.
		if (savedInstanceState == null) {

			getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, GpsEventsListFragment.newInstance(null), "EventListFragment").commit();
		}

		curMonthBtn = (TextView) layout.findViewById(R.id.curMonthBtn);
		curMonthBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The page index is the number of whole months since CALENDAR_START. For example,
				// a moment 18 months and 10 days after the start gives page 18, which is the
				// current month.
				pager.setCurrentItem(Months.monthsBetween(CALENDAR_START, new DateTime()).getMonths());
			}
		});

		(layout.findViewById(R.id.previousBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int curItem = pager.getCurrentItem();
				// These bounds checks keep the index within 0 to getCount() - 1, so the button
				// does nothing on the first month.
				if (curItem > 0) {
					pager.setCurrentItem(curItem - 1, true);
				}
			}
		});

		(layout.findViewById(R.id.nextBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int curItem = pager.getCurrentItem();
				// On the last page this does nothing, matching the lower bound check in the
				// previous button.
				if (curItem < (pagerAdapter.getCount() - 1)) {
					pager.setCurrentItem(curItem + 1, true);
				}
			}
		});

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		DateTime now = new DateTime();

		updateCurrentMonthButton(now);

		pager.setAdapter(pagerAdapter);

		// Only a fresh fragment jumps to the current month; on restore, the ViewPager returns to
		// the page kept in its own saved state.
		if (savedInstanceState == null) {
			pager.setCurrentItem(Months.monthsBetween(CALENDAR_START, now).getMonths());
		}

		/*
		 * Setup the slider too
		 */
		slidingPane.setShadowResource(R.drawable.sliding_panel_shadow);
		slidingPane.setSliderFadeColor(getResources().getColor(R.color.sliding_panel_fade));
		// The pane starts open, which is also the state handleOnBackPressed returns to.
		slidingPane.openPane();
	}

	@Override
	public void onPause() {

		// This pairs with the registration in onResume, so no receiver stays registered while the
		// fragment is paused.
		getActivity().unregisterReceiver(timeChangedListener);
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		getActivity().registerReceiver(timeChangedListener, timeChangedFilter);
	}

	private void updateCurrentMonthButton(DateTime now) {

		// Skips the update when called before onCreateView has bound the button.
		if (curMonthBtn != null) {
			Locale loc = curMonthBtnFormatter.getLocale();
			curMonthBtn.setText(curMonthBtnFormatter.print(now).toUpperCase(loc != null ? loc : Locale.getDefault()));
		}
	}

	/**
	 * Returns the boolean that openPane reports, so the host activity can treat the back press
	 * according to it.
	 */
	public boolean handleOnBackPressed() {

		return slidingPane.openPane();
	}

	private static class MonthPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The span from CALENDAR_START to CALENDAR_END is 26 years and 4 months, which gives 316
		 * pages.
		 */
		private static final int NUM_MONTHS = Months.monthsBetween(CALENDAR_START, CALENDAR_END).getMonths();

		public MonthPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Each page receives midnight on the first day of its month, and page 0 receives
			// CALENDAR_START itself.
			return MonthViewFragment.newInstance(CALENDAR_START.plusMonths(position).withTimeAtStartOfDay());
		}

		@Override
		public int getCount() {

			return NUM_MONTHS;
		}
	}
}
