/*
 * Pages through one calendar day at a time in a ViewPager, from the module config's start to its
 * end, and keeps the page in step with the host activity's selected date. Swiping to a page pushes
 * that day to the activity through SelectedDate.set. An observer on the activity's observable
 * moves the pager when the selected date changes elsewhere. Position p always stands for the start
 * day at midnight plus p days. The host activity must implement SelectedDate, since onAttach and
 * onDetach cast it.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.gps.calendar.model.SelectedDate;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.CalendarModuleConfig;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Observable;
import java.util.Observer;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DailyCalendarFragment extends Fragment {
	/**
	 * Saved page index, read back in onCreateView when the fragment is recreated.
	 */
	private static final String STATE_KEY_CURRENT_PAGE = "StateKey.currentPage";

	private ViewPager pager;
	private DayViewPagerAdapter pagerAdapter;
	private ViewPager.OnPageChangeListener pagerListener;
	private Observer selectedDateObserver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The pager is moved only when the position actually differs. A swipe calls set, this
		// observer then sees the same position and does nothing, so the swipe does not bounce
		// back.
		selectedDateObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				final DateTime newDate = (DateTime) data;
				final int position = pagerAdapter.getPositionForDate(newDate);
				if (pager.getCurrentItem() != position) {
					pager.setCurrentItem(position);
				}
                TokKnoxLog.i("Marlo", "Daily calendar should change to date %s", newDate);
			}
		};

		((SelectedDate) activity).getObservable().addObserver(selectedDateObserver);
	}

	/**
	 * Removes the observer added in onAttach, so the activity does not keep calling into a
	 * detached fragment.
	 */
	@Override
	public void onDetach() {
		((SelectedDate) getActivity()).getObservable().deleteObserver(selectedDateObserver);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The start and end dates from the config fix how many pages the adapter has.
		final CalendarModuleConfig config = CalendarModuleConfig.load(getActivity());
		pagerAdapter = new DayViewPagerAdapter(getChildFragmentManager(),
				config.getStart(), config.getEnd());
		pagerListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
                TokKnoxLog.i("Marlo", "Daily Calendar position changed to %d", position);
				((SelectedDate) getActivity()).set(pagerAdapter.getDateForPosition(position), null);
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pager is null before onCreateView, and in that case no page is saved.
		if (pager != null) {
			outState.putInt(STATE_KEY_CURRENT_PAGE, pager.getCurrentItem());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_daily_calendar, container, false);
		pager = (ViewPager) layout.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		int page;
		// On a fresh start the page comes from the activity's selected date; after recreation it
		// is the saved page, or -1 if none was saved. Any negative result falls back to today, so
		// a selected date before the start day opens on today's page instead.
		if (savedInstanceState == null) {
			final DateTime selected = ((SelectedDate) getActivity()).getDate();
			page = pagerAdapter.getPositionForDate(selected);
		} else {
			page = savedInstanceState.getInt(STATE_KEY_CURRENT_PAGE, -1);
		}
		if (page < 0) {
			page = pagerAdapter.getPositionForDate(new DateTime());
		}
		pager.setCurrentItem(page);

		return layout;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The page listener is attached only now, after setCurrentItem in onCreateView. Setting up
		// the first page therefore does not call SelectedDate.set.
		pager.setOnPageChangeListener(pagerListener);
	}

	private class DayViewPagerAdapter extends FragmentStatePagerAdapter {
		private int numDays;
		private DateTime calStart;

		public DayViewPagerAdapter(final FragmentManager fm, final DateTime calStart,
								   final DateTime calEnd) {
			super(fm);

			// Floor calStart to 0:00
			this.calStart = calStart.withTimeAtStartOfDay();
			// Counts whole days from the unfloored start to the end. A start at midnight and an
			// end three days later at midnight give 3 pages, so the end day itself is not
			// included.
			this.numDays = Days.daysBetween(calStart, calEnd).getDays();
		}

		@Override
		public Fragment getItem(int position) {
			final DateTime d = calStart.plusDays(position);
			return DayViewFragment.newInstance(d);
		}

		@Override
		public int getCount() {
			return numDays;
		}

		/**
		 * Not range-checked, so a date before the start day gives a negative position. A date five
		 * days after the start, at any time of day, gives position 5.
		 */
		public int getPositionForDate(DateTime date) {
			if (date == null) {
				throw new IllegalArgumentException("Must supply the date");
			}
			return Days.daysBetween(calStart, date).getDays();
		}

		/**
		 * @throws IllegalArgumentException if invalid position supplied
		 */
		public DateTime getDateForPosition(int position) {
			// Only positions from 0 to getCount() - 1 are valid.
			if (position < 0 || position >= getCount()) {
				throw new IllegalArgumentException("Position out of range");
			}
			return calStart.plusDays(position);
		}
	}
}
