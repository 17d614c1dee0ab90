/*
 * Starts the new-event flow with GpsNewEventFragment and opens GpsNewEventDetailsFragment for
 * details, passing title, calendar, a default one-hour slot and the guessed event type as
 * arguments.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.NewEventActivity;
import com.valrenex.tokknox.calendar.NewEventFragment;

import java.util.Calendar;

public class GpsNewEventActivity extends NewEventActivity {
	@Override
	protected Fragment getInitialFragment() {
		return new GpsNewEventFragment();
	}
	
	@Override
	public void onEditDetails(NewEventFragment fragment) {
		GpsNewEventDetailsFragment frag = new GpsNewEventDetailsFragment();
		Bundle args = new Bundle();
		args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.title", fragment.getTitle());
		args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarId", fragment.getCalendarId());
		args.putString("com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarName", fragment.getCalendarName());
		args.putInt("IntentKey.calendarColor", fragment.getCalendarColor());
		
		//default to desiredDate at the current hour
		Calendar calendar = Calendar.getInstance();
		// Only the date fields change, so the hour stays from now: at 14:37:12 the start becomes
		// 14:00:00.000 on desiredDate.
		calendar.set(desiredDate.get(Calendar.YEAR), desiredDate.get(Calendar.MONTH), desiredDate.get(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.startTime", calendar.getTimeInMillis());
		// add carries past midnight, so a 23:00 start gives a 00:00 end on the next day.
		calendar.add(Calendar.HOUR_OF_DAY, 1); //add one hour
		args.putLong("com.valrenex.tokknox.calendar.NewEventDetailsFragment.endTime", calendar.getTimeInMillis());
		
		//event type guessed from the title
		int guessEventType = ((GpsNewEventFragment)fragment).getGuessEventTypePosition();
		// When no preset title matched, the key is left out of the arguments.
		if(GpsNewEventFragment.EVENT_TYPE_OTHERS != guessEventType){
			args.putInt("ArgsKey.selectedEventTypePos", guessEventType);
		}
		
		frag.setArguments(args);	
		goToFragment(frag, "EditDetails", R.string.fragment_new_event_details_title);
	}
}
