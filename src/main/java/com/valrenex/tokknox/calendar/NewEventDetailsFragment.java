/*
 * Collects the details of a new calendar event in a form and submits it to the server for the
 * target calendar. Start values come from saved state when the fragment is recreated, and from the
 * fragment arguments otherwise. initUI wires the widgets to fields on the fragment: times,
 * location, recurrence, color, reminders and notes. onDone turns those fields into an EventImpl,
 * sends its iCal text through a RoboSpice AddEventRequest under a fixed cache key, and lets
 * spiceReqListener schedule reminder alarms and report ACTION_COMPLETE to the host activity.
 * Changes to time and recurrence go through setStartTime, setEndTime and onRecurrenceSet, which
 * keep UNTIL and the warning icon in step with the times.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.calendar.provider.CalendarsContract;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.request.AddEventRequest;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.calendar.ui.ChooseStartEndTimeFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TimeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.property.RRule;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

/**
 * Implements the recurrence picker callback so the picker dialog shown by showRecurrencePicker can
 * hand its rule string back through onRecurrenceSet.
 */
public class NewEventDetailsFragment extends Fragment implements RecurrencePickerDialogFragment.OnRecurrenceSetListener
{
	private static final String TAG = "NewEventDetailsFrag";
	
	//
	// Start of intent keys...
	//
	// The title of the new event.
	public static final String INTENT_KEY_TITLE = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.title";
	
	// The id of the calendar for which the new event would be created (i.e. the target calendar).
	public static final String INTENT_KEY_CALENDAR_ID = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarId";
	
	// The name of the calendar for which the new event would be created (i.e. the target calendar).
	// Optional, only for display purpose.
	public static final String INTENT_KEY_CALENDAR_NAME = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.calendarName";
	
	// The color of the calendar for which the new event would be created (i.e. the target calendar).
	// Optional, only for display purpose.
	public static final String INTENT_KEY_CALENDAR_COLOR = "IntentKey.calendarColor";
	
	// The location of the event.
	// Value is of type String.
	public static final String INTENT_KEY_LOCATION = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.location";

	// The sub location of the event.
	// Value is of type String.
	public static final String INTENT_KEY_SUB_LOCATION = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.subLocation";

	// The event start time.
	// Optional, default to the current time with seconds and milliseconds cleared.
	// Value is of type long, representing the UTC start time in milliseconds.
	public static final String INTENT_KEY_START_TIME = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.startTime";
	
	// The event end time.
	// Optional, default to one hour from start time.
	// Value is of type long, representing the UTC end time in milliseconds.
	public static final String INTENT_KEY_END_TIME = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.endTime";
	
	// Optional extras, used to provide the initial reoccurrence of the event being created.
	public static final String INTENT_KEY_RECUR = "Extras.recur";

	//
	// End of intent keys
	//
	
	public static final String ARGS_KEY_SELECTED_EVENT_TYPE_POS = "ArgsKey.selectedEventTypePos";
	
	protected TextView eventColorView;
	protected View eventColorSample;
	/**
	 * The spinner lists the preset titles followed by one trailing "others" entry. Its selected
	 * position is saved under ARGS_KEY_SELECTED_EVENT_TYPE_POS so initUI can restore it.
	 */
	protected Spinner eventTypes;
	
	protected String title;
	protected String calendarId;
	protected String calendarName;
	/**
	 * Used as the color sample and as the color preset in the picker for as long as eventColor is
	 * null.
	 */
	protected int calendarColor;
	
	protected View locationContainer;
	protected TextView locationBtn;
	protected ImageButton mapBtn;
	protected View subLocationContainer;
	protected TextView subLocationBtn;
	
	/**
	 * Request codes that onActivityResult uses to tell apart results from the location, sub
	 * location and reminder editor activities.
	 */
	protected static final int REQ_CODE_CHOOSE_LOCATION = 1;
	protected static final int REQ_CODE_CHOOSE_SUB_LOCATION = 2;
	protected static final int REQ_CODE_ADD_REMINDER = 201;
	protected static final int REQ_CODE_EDIT_REMINDER = 202;
	
	protected String location;
	protected String subLocation;
	/**
	 * Local Calendars that are saved as UTC milliseconds. setStartTime and setEndTime replace
	 * these references with the Calendars the time fragment passes in.
	 */
	protected Calendar startTime;
	protected Calendar endTime;

	protected static final String START_END_TIME_FRAGMENT_TAG = "NewEventDetailsFrag.StartEndTimeFrag";
	
	protected TextView repeatTimeBtn;
	protected View endRepeatContainer;
	protected ImageView endRepeatWarning;
	protected TextView endRepeatText;
	protected AdapterView.OnItemSelectedListener repeatTimeSpinnerListener;
	/**
	 * A null recur means the event does not repeat. The rule is saved and restored through its
	 * string form and parsed back with new Recur.
	 */
	protected Recur recur;
    protected DateFormat dateFormat;
    protected SimpleDateFormat dayOfWeekFormat;
    
	/**
	 * Holds one view per reminder followed by one trailing child. Entries are always inserted
	 * before that trailing child, and getReminders skips it.
	 */
	protected ViewGroup remindersContainer;
	protected static final String STATE_KEY_REMINDERS = "StateKey.reminders";
	protected PeriodFormatter periodFormatter;
	
	protected CheckBox publishRsvp;
	protected CheckBox rsvp;
	
	protected EditText notesText;
	protected static final String STATE_KEY_NOTES = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.notes";
	
	protected static final String STATE_KEY_EVENT_COLOR = "StateKey.eventColor";
	/**
	 * Stays null until a color is chosen. Only a non-null value is saved and applied to the new
	 * event.
	 */
	protected MutableInt eventColor;
    
	public static final int ACTION_COMPLETE = 0;
	public static final int ACTION_EXTENSION_STARTS = 6;
    
	/**
	 * The host activity must implement this interface: onAttach casts the activity to it, and the
	 * request listener calls onAction with ACTION_COMPLETE after a successful add.
	 */
	public interface OnActionListener
	{
		void onAction( NewEventDetailsFragment frag, int action, Object param );
	}
	protected OnActionListener listener;
	
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    /**
     * Non-null only while an add request is outstanding. It is saved with the instance state so
     * that onStart can reattach the listener after the fragment is recreated.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<EventsList> spiceReqListener;
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// Throws ClassCastException if the activity does not implement OnActionListener.
		listener = (OnActionListener) activity;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setHasOptionsMenu(true);
		
		long startTimeUtc = -1;
		long endTimeUtc = -1;
		// Saved state takes precedence over arguments, so edits made before a configuration change
		// are kept instead of the original extras.
		if ( savedInstanceState != null )
		{
			title = savedInstanceState.getString( INTENT_KEY_TITLE );
			calendarId = savedInstanceState.getString( INTENT_KEY_CALENDAR_ID );
			calendarName = savedInstanceState.getString( INTENT_KEY_CALENDAR_NAME );
			calendarColor = savedInstanceState.getInt( INTENT_KEY_CALENDAR_COLOR );
			location = savedInstanceState.getString( INTENT_KEY_LOCATION );
			subLocation = savedInstanceState.getString( INTENT_KEY_SUB_LOCATION );
			startTimeUtc = savedInstanceState.getLong( INTENT_KEY_START_TIME, -1 );
			endTimeUtc = savedInstanceState.getLong( INTENT_KEY_END_TIME, -1 );
			
			String recurStr = savedInstanceState.getString( INTENT_KEY_RECUR );
			if ( recurStr != null )
			{
				try
				{
					// If parsing fails the stack trace is printed and recur stays null, so the
					// event is treated as not repeating.
					recur = new Recur( recurStr );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
			
            spiceReqCacheKey = savedInstanceState.getString( STATE_KEY_REQ_CACHE_KEY );
			
            if ( savedInstanceState.containsKey(STATE_KEY_EVENT_COLOR) )
			{
            	// Checked with containsKey because a missing key would read as 0, which would be
            	// taken as a real color.
            	eventColor = new MutableInt( savedInstanceState.getInt(STATE_KEY_EVENT_COLOR) );
			}
		}
		else
		{
			Bundle args = getArguments();
			if ( args != null )
			{
				title = args.getString( INTENT_KEY_TITLE );
				calendarId = args.getString( INTENT_KEY_CALENDAR_ID );
				calendarName = args.getString( INTENT_KEY_CALENDAR_NAME );
				calendarColor = args.getInt( INTENT_KEY_CALENDAR_COLOR );
				location = args.getString( INTENT_KEY_LOCATION );
				subLocation = args.getString( INTENT_KEY_SUB_LOCATION );
				startTimeUtc = args.getLong( INTENT_KEY_START_TIME, -1 );
				endTimeUtc = args.getLong( INTENT_KEY_END_TIME, -1 );
				
				String recurStr = args.getString( INTENT_KEY_RECUR );
				if ( recurStr != null )
				{
					try
					{
						recur = new Recur( recurStr );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		startTime = Calendar.getInstance();
		// -1 marks an absent time. Without a start the current time is used with seconds and
		// milliseconds cleared, for example 10:23:45.678 becomes 10:23:00.000.
		if ( -1 != startTimeUtc )
		{
			startTime.setTimeInMillis( startTimeUtc );
		}
		else
		{
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
		}
		
		endTime = Calendar.getInstance();
		if ( -1 != endTimeUtc )
		{
			endTime.setTimeInMillis( endTimeUtc );
		}
		else
		{
			// Without an end the default is one hour after the start, so a 10:23:00 start gives an
			// 11:23:00 end.
			endTime.setTimeInMillis( startTime.getTimeInMillis() );
			endTime.add( Calendar.HOUR_OF_DAY, 1 );
		}
		
		// Handles the outcome of the AddEventRequest sent by onDone, and any pending request found
		// again by onStart after recreation.
		spiceReqListener = new PendingRequestListener<EventsList>()
		{
			@Override
			public void onRequestFailure( SpiceException e )
			{
				// Clearing the key stops onStart from reattaching to the failed request and stops
				// it from being saved in the instance state.
				spiceReqCacheKey = null;
				ProgressUtils.dismissProgressDialog( NewEventDetailsFragment.this );
				if ( e != null )
				{
					e.printStackTrace();
				}
				// e is null when this is called from onRequestSuccess for a missing result, so the
				// printStackTrace above is guarded.
				ProgressUtils.showErrorToast( getActivity(), e, R.string.error_msg_new_event );
			}

			@Override
			public void onRequestSuccess( EventsList result )
			{
				if ( result != null )
				{
					spiceReqCacheKey = null;
					ProgressUtils.dismissProgressDialog( NewEventDetailsFragment.this );

					Session current = Session.getCurrent();

					// Schedule reminder alarms for the created events on this device
					for ( EventImpl evt : result )
					{
						ReminderAlarmScheduler.schedule( getActivity(), current.getUserId(), evt );
					}
					
					Toast.makeText( getActivity(), R.string.info_msg_new_event, Toast.LENGTH_SHORT ).show();
					listener.onAction( NewEventDetailsFragment.this, ACTION_COMPLETE, null );
					
				}
				else
				{
					// A success callback with no result is handled like a failure, with a null
					// exception.
					TokKnoxLog.w( TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey );
					onRequestFailure( null );
				}
			}

			@Override
			public void onRequestNotFound()
			{
				// Called when no request is pending for the key. The result stored under the same
				// key is then fetched from the cache and delivered to this same listener.
				spiceMgr.getFromCache( EventsList.class, spiceReqCacheKey, 0L, this );
			}
		};
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		// After recreation the recurrence dialog is restored by tag, but it loses its listener.
		// The tag must match the one used in showRecurrencePicker.
		RecurrencePickerDialogFragment recurPicker = (RecurrencePickerDialogFragment)
				getChildFragmentManager().findFragmentByTag("EditRecurrence");
		if ( recurPicker != null )
		{
			recurPicker.setOnRecurrenceSetListener( this );
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_new_event_details, container, false );
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		initUI( view, savedInstanceState );
	}

	@Override
	public void onStart()
	{
	    super.onStart();
	    // The manager has to be started before addListenerIfPending can find a request that is
	    // still in flight.
	    spiceMgr.start( getActivity() );
	    if ( spiceReqCacheKey != null )
	    {
	        // Reattaches only if a request was outstanding when the state was saved. If that
	        // request has already finished, onRequestNotFound reads its result from the cache.
	        spiceMgr.addListenerIfPending( EventsList.class, spiceReqCacheKey, spiceReqListener );
	    }
	}

	@Override
	public void onStop()
	{
	    // Called before super.onStop so that the manager stops while the fragment is still
	    // attached.
	    spiceMgr.shouldStop();
	    super.onStop();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		// Saved under the arguments key so that initUI reads the same key from either source.
		outState.putInt( ARGS_KEY_SELECTED_EVENT_TYPE_POS, eventTypes.getSelectedItemPosition() );
		
		outState.putString( INTENT_KEY_TITLE, title );
		outState.putString( INTENT_KEY_CALENDAR_ID, calendarId );
		outState.putString( INTENT_KEY_CALENDAR_NAME, calendarName );
		outState.putInt( INTENT_KEY_CALENDAR_COLOR, calendarColor );
		// Location and sub location are written only when set. A missing key reads back as null in
		// onCreate.
		if ( location != null )
		{
			outState.putString( INTENT_KEY_LOCATION, location );
		}
		if ( subLocation != null )
		{
			outState.putString( INTENT_KEY_SUB_LOCATION, subLocation );
		}
		outState.putLong( INTENT_KEY_START_TIME, startTime.getTimeInMillis() );
		outState.putLong( INTENT_KEY_END_TIME, endTime.getTimeInMillis() );
		
		if ( recur != null )
		{
			outState.putString( INTENT_KEY_RECUR, recur.toString() );
		}
		
		outState.putString( STATE_KEY_NOTES, notesText.getText().toString() );
		
        if ( spiceReqCacheKey != null )
        {
            outState.putString( STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey );
        }
        
		if ( eventColor != null )
		{
			outState.putInt( STATE_KEY_EVENT_COLOR, eventColor.intValue() );
		}
		
		// getReminders returns null when there are no entries, so the key is omitted and
		// initReminders then adds nothing.
		ArrayList<Reminder> reminders = getReminders();
		if ( reminders != null )
		{
			outState.putParcelableArrayList( STATE_KEY_REMINDERS,  reminders );
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
		    case REQ_CODE_CHOOSE_LOCATION:
		    {
		    	if ( Activity.RESULT_OK == resultCode )
		    	{
		    		// The chosen string is returned in the "Extras.chosenString" extra. It is
		    		// stored in the field and shown on the button.
		    		location = data.getStringExtra( "Extras.chosenString" );
		    		locationBtn.setText( location );
		    	}
		    	break;
		    }
		    case REQ_CODE_CHOOSE_SUB_LOCATION:
		    {
		    	if ( Activity.RESULT_OK == resultCode )
		    	{
		    		subLocation = data.getStringExtra( "Extras.chosenString" );
		    		subLocationBtn.setText( subLocation );
		    	}
		    	break;
		    }
		    case REQ_CODE_ADD_REMINDER:
		    {
		   		if ( Activity.RESULT_OK == resultCode )
		   		{
		   			Reminder r = data.getParcelableExtra( "IntentKey.reminder" );
		   			// Inserting at childCount - 1 puts the new entry just before the trailing
		   			// child. With two entries plus the trailing child, the new entry goes to index
		   			// 2.
		   			addReminderEntry( getLayoutInflater(null), r, remindersContainer.getChildCount()-1 );
		   		}
		   		break;
		    }
		    case REQ_CODE_EDIT_REMINDER:
		    {
		   		if ( Activity.RESULT_OK == resultCode )
		   		{
		   			Reminder r = data.getParcelableExtra( "IntentKey.reminder" );
		    		// The position is the index the entry had when it was clicked, and it comes
		    		// back through the reminder editor's result. A missing position is treated as
		    		// an error.
		    		int pos = data.getIntExtra( "IntentKey.reminderPosition", -1 );
		    		
		    		if ( pos < 0 )
		    		{
		    			throw new IllegalArgumentException( "Missing the position of reminder being edited in activity result" );
		    		}
		    		
		    		// Removing the old entry and inserting the new one at the same index replaces
		    		// it in place, so the order of the reminders is kept.
		    		remindersContainer.removeViewAt( pos );
		    		addReminderEntry( getLayoutInflater(null), r, pos );
		   		}
		   		break;
		    }
	   		default:
	   		{
	   			super.onActivityResult( requestCode, resultCode, data );
	   		}
		}
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.simple_done, menu );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected( item );
		
		boolean result = false;
		// Only the done item is consumed. Other items return false so that other handlers can act
		// on them.
		if ( R.id.action_done == item.getItemId() )
		{
			onDone();
			result = true;
		}
		return result;
	}
	
	protected void onDone()
	{
		EventImpl newEvent = createNewEvent();
		String iCalMsg = newEvent.getICalDefinition();
		// A null iCal definition sends nothing and shows no progress dialog. The failure is only
		// logged.
		if ( iCalMsg != null )
		{
			ProgressUtils.showProgressDialog( this, R.string.progress_msg_new_event );
	        // The fixed key lets onStart and onSaveInstanceState track the request. Any earlier
	        // result stored under the key is removed first. The wait is limited to one second, and
	        // a timeout or other exception is printed before the request is sent anyway.
	        spiceReqCacheKey = "AddEvent";
	        Future<?> future = spiceMgr.removeDataFromCache( EventsList.class, spiceReqCacheKey );
            try
            {
                future.get( 1, TimeUnit.SECONDS );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
	        // The result arrives at spiceReqListener, which dismisses the progress dialog and
	        // clears the key on either outcome.
	        spiceMgr.execute( new AddEventRequest(calendarId, iCalMsg), spiceReqCacheKey, -1L, spiceReqListener );
		}
		else
		{
			TokKnoxLog.e( TAG, "Failed to generate the iCal message from the new event!" );
		}
	}

	/**
	 * Copies the current form state into a new EventImpl. The creator is the current session's
	 * user, and the notes field becomes the description.
	 */
	protected EventImpl createNewEvent()
	{
		EventImpl event = new EventImpl();
		event.setSummary( title );
		event.setCalendarId( calendarId );
		event.setCreatorId( Session.getCurrent().getUserId() );
		event.setLocation( location );
		event.setSubLocation( subLocation );
		event.setStartTime( startTime );
		event.setEndTime( endTime );
		// Recurrence and color are set only when present. Without them, those properties of the
		// EventImpl are left as they are.
		if ( recur != null )
		{
			event.setRecurrence( recur );
		}
		event.setDescription( notesText.getText().toString() );
		if ( eventColor != null )
		{
			event.setColor( eventColor.intValue() );
		}
		// Passes null when there are no reminder entries.
		event.setReminders( getReminders() );
		return event;
	}
	
	protected void initUI( View view, Bundle savedInstanceState )
	{
		//
		// Initialize the event types spinner
		//
		final String[] eventTypesVals = getResources().getStringArray( R.array.fragment_new_event_preset_titles );
		// The capacity includes one extra slot for the trailing "others" entry appended below.
		ArrayList<String> eventTypesValsList = new ArrayList<String>( eventTypesVals.length+1 );
		for ( String eventTypeVal : eventTypesVals )
		{
			eventTypesValsList.add( eventTypeVal );
		}
		eventTypesValsList.add( getString(R.string.fragment_new_event_event_title_others) );
		
		ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, eventTypesValsList );
		eventTypesAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		eventTypes = (Spinner) view.findViewById( R.id.eventTypes );
		eventTypes.setAdapter( eventTypesAdapter );
		// A saved or passed position of 0 or more is selected. A missing one selects the last
		// entry, "others": with four presets the list has five items and index 4 is selected. With
		// neither saved state nor arguments the spinner keeps its default selection.
		if ( savedInstanceState == null )
		{
			Bundle args = getArguments();
			if ( args != null )
			{
				int pos = args.getInt( ARGS_KEY_SELECTED_EVENT_TYPE_POS, -1 );
				if ( pos >= 0 )
				{
					eventTypes.setSelection( pos );
				}
				else
				{
					eventTypes.setSelection( eventTypesAdapter.getCount()-1 );
				}
			}
		}
		else
		{
			int pos = savedInstanceState.getInt( ARGS_KEY_SELECTED_EVENT_TYPE_POS, -1 );
			if ( pos >= 0 )
			{
				eventTypes.setSelection( pos );
			}
			else
			{
				eventTypes.setSelection( eventTypesAdapter.getCount()-1 );
			}
		}
		//
		// Initialize the event color picker
		//
		eventColorSample = view.findViewById( R.id.eventColorSample );
		// Shows the chosen color, or the calendar color if none has been picked yet.
		eventColorSample.setBackgroundColor( (eventColor != null) ? eventColor.intValue() : calendarColor );
		eventColorView = (TextView) view.findViewById( R.id.eventColor );
		eventColorView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				ChooseColorDialog colorDlg = ChooseColorDialog.newInstance( (eventColor != null) ? eventColor.intValue() : calendarColor );
				colorDlg.show( getChildFragmentManager(), "ChooseColorDialog" );
			}
		});
		//
		// Initialize the event location button
		//
		locationContainer = view.findViewById( R.id.locationContainer );
		locationBtn = (TextView) locationContainer.findViewById( R.id.location );
		locationBtn.setText( location );
		locationBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Opens the shared string picker with the location content URI as its data
				// category. The choice comes back under REQ_CODE_CHOOSE_LOCATION.
				startActivityForResult(
						new Intent(getActivity(), AutoSavedStringsActivity.class)
						.putExtra( "Extras.activityTitleResId", R.string.fragment_choose_event_location_title )
						.putExtra( "Extras.layoutResId", R.layout.fragment_choose_event_location )
						.putExtra( "Extras.dataCategory",
								CalendarsContract.Locations.getContentUri(getActivity()).toString() )
						.putExtra( "Extras.dataName", "Address" ),
						REQ_CODE_CHOOSE_LOCATION );
			}
		});
		mapBtn = (ImageButton) locationContainer.findViewById( R.id.mapBtn );
		//
		// Initialize the event sub location button
		subLocationContainer = view.findViewById( R.id.subLocationContainer );
		subLocationBtn = (TextView) subLocationContainer.findViewById( R.id.subLocation );
		subLocationBtn.setText( subLocation );
		subLocationBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startActivityForResult(
						new Intent(getActivity(), AutoSavedStringsActivity.class)
						.putExtra( "Extras.activityTitleResId", R.string.fragment_choose_sub_location_title )
						.putExtra( "Extras.layoutResId", R.layout.fragment_choose_sub_location )
						.putExtra( "Extras.dataCategory",
								CalendarsContract.SubLocations.getContentUri(getActivity()).toString() )
						.putExtra( "Extras.dataName", "Name" ),
						REQ_CODE_CHOOSE_SUB_LOCATION );
			}
		});
		//
		// Initialize the event date/time pickers
		//
		FragmentManager childFragMgr = getChildFragmentManager();
		ChooseStartEndTimeFragment startEndFrag = (ChooseStartEndTimeFragment)
				childFragMgr.findFragmentByTag( START_END_TIME_FRAGMENT_TAG );
		// After recreation the child fragment manager restores the existing time fragment by tag.
		// A new one is added only when none is found, so two are never stacked.
		if ( startEndFrag == null )
		{
			FragmentTransaction fragTx = childFragMgr.beginTransaction();
			startEndFrag = ChooseStartEndTimeFragment.newInstance(
					R.layout.fragment_choose_start_end_time, startTime, endTime, true,
					new ChooseStartEndTimeFragment.OnTimeChangedListener()
					{
						@Override
						public void onStartTimeChanged( ChooseStartEndTimeFragment fragment, Calendar time )
						{
							setStartTime( time );
						}
						
						@Override
						public void onEndTimeChanged( ChooseStartEndTimeFragment fragment, Calendar time )
						{
							setEndTime( time );
						}
					});
			fragTx.replace( R.id.startEndTimeFragment, startEndFrag, START_END_TIME_FRAGMENT_TAG );
			fragTx.commit();
		}
		//
		// Initialize the recurrence button
		//
		repeatTimeBtn = (TextView) view.findViewById( R.id.repeatTime );
		repeatTimeBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				showRecurrencePicker();
			}
		});
		//
		// Initialize the end recurrence button
		//
		endRepeatContainer = view.findViewById( R.id.endRepeatContainer );
		endRepeatWarning = (ImageView) endRepeatContainer.findViewById( R.id.endRepeatWarning );
		endRepeatText = (TextView) endRepeatContainer.findViewById( R.id.endRepeat );
		endRepeatText.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				showRecurrencePicker();
			}
		});
		// Sets the repeat and end texts from the recur value restored in onCreate.
		updateRecurrenceUIViews();
		//
		// Initialize the reminder list handling UI
		remindersContainer = (ViewGroup) view.findViewById( R.id.remindersContainer );
		// The add button sits inside the reminders container. New reminders come back under
		// REQ_CODE_ADD_REMINDER.
		remindersContainer.findViewById( R.id.addBtn ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startActivityForResult(
						new Intent(getActivity(), EditReminderActivity.class),
						REQ_CODE_ADD_REMINDER);
			}
		});

		//
		// Initialize the reminder list
		//
		initReminders( savedInstanceState );
		//
		// Initialize the RSVP-related views
		//
		publishRsvp = (CheckBox) view.findViewById( R.id.publishRsvp );
		rsvp = (CheckBox) view.findViewById( R.id.rsvp );
		rsvp.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// Checking RSVP reveals the publish box and resets it to unchecked. Unchecking
				// RSVP hides the publish box again.
				if ( isChecked )
				{
					publishRsvp.setVisibility(View.VISIBLE);
					publishRsvp.setChecked( false );
				}
				else
				{
					publishRsvp.setVisibility(View.GONE);
				}
			}
		});
		Organization.Data orgData = Session.getCurrent().getOrgData();
		String teamCalendarId = (orgData != null) ? orgData.teamCalendarId : null;
		// Both RSVP boxes are hidden unless the target calendar is the organization's team
		// calendar. StringUtils.equals is null-safe, so two null ids count as a match.
		if ( !( StringUtils.equals(calendarId, teamCalendarId) ) )
		{
			rsvp.setVisibility(View.GONE);
			publishRsvp.setVisibility(View.GONE);
		}
		//
		// Initialize the notes field
		//
		notesText = (EditText) view.findViewById( R.id.notes );
		// On first creation notes start empty. On recreation the text saved under STATE_KEY_NOTES
		// is restored.
		if ( savedInstanceState != null )
		{
			notesText.setText( savedInstanceState.getString(STATE_KEY_NOTES) );
		}

		// Runs last, after every view has been bound, so the warning icon reflects the restored
		// times and recurrence.
		validateEventTime();
	}

	/**
	 * Calendar.MONTH is zero-based and is passed through unchanged as the picker's month.
	 */
	protected void showDatePicker( CalendarDatePickerDialogFragment.OnDateSetListener listener, Calendar preset )
	{
        CalendarDatePickerDialogFragment dialog = CalendarDatePickerDialogFragment
        		.newInstance( listener, preset.get( Calendar.YEAR ), preset.get( Calendar.MONTH ), preset.get( Calendar.DAY_OF_MONTH ) );
        dialog.show( getFragmentManager(), "DatePikcerDialog" );
	}

	protected void showRecurrencePicker()
	{
        RecurrencePickerDialogFragment dlg = new RecurrencePickerDialogFragment();
        Bundle args = new Bundle();
        // The picker reads the event start and the current rule from these bundle keys. The rule
        // is omitted when the event does not repeat.
        args.putLong( "bundle_event_start_time", startTime.getTimeInMillis() );
        if ( recur != null )
        {
            args.putString( "bundle_event_rrule", recur.toString() );
        }
        dlg.setArguments( args );
        dlg.setOnRecurrenceSetListener( this );
        dlg.show( getChildFragmentManager(), "EditRecurrence" );
	}

	/**
	 * The times are valid when the end is strictly after the start and, if UNTIL is set, UNTIL is
	 * not before the end. For example, an end of 11:00 with an UNTIL of 10:00 on the same day
	 * fails and shows the warning.
	 */
	private boolean validateEventTime()
	{
		boolean result = endTime.after( startTime );
		if ( recur != null )
		{
			Date until = recur.getUntil();
			if ( until != null )
			{
				result = result && ( until.getTime() >= endTime.getTimeInMillis() );
			}
		}
		// INVISIBLE rather than GONE keeps the icon's space, so the end-repeat row does not shift
		// when the warning toggles.
		endRepeatWarning.setVisibility( result ? View.INVISIBLE : View.VISIBLE);
		return result;
	}
	
	protected void initReminders( Bundle savedInstanceState )
	{
		// Entries are rebuilt only on recreation, at positions 0, 1, 2 and so on in saved order,
		// which places them all before the trailing child.
		if ( savedInstanceState != null )
		{
			ArrayList<Reminder> reminders =
					savedInstanceState.getParcelableArrayList( STATE_KEY_REMINDERS );
			if ( reminders != null && reminders.size() > 0 )
			{
				int position = 0;
				for ( Reminder reminder : reminders )
				{
					addReminderEntry( getLayoutInflater( savedInstanceState ), reminder, position++ );
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void addReminderEntry( LayoutInflater inflater, Reminder reminder, int pos )
	{
		// The Reminder is stored as the view's tag. getReminders and the edit click read it back
		// from there, so the view is the only holder of the reminder.
		View entryLayout = inflater.inflate( R.layout.fragment_reminders_entry, remindersContainer, false );

		entryLayout.setTag( reminder );
		entryLayout.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Reminder r = (Reminder) v.getTag();
				// The index is read at click time because deletions and insertions can shift
				// entries after this listener was created.
				int entryPos = remindersContainer.indexOfChild( v );
				startActivityForResult(
						new Intent( getActivity(), EditReminderActivity.class )
						.putExtra( "IntentKey.reminder", r )
						.putExtra( "IntentKey.reminderPosition", entryPos ),
						REQ_CODE_EDIT_REMINDER );
			}
		});

		if ( periodFormatter == null )
		{
			periodFormatter = TimeUtils.getPeriodFormatter( getActivity() );
		}
		Period timeBefore = reminder.getTime();
		// A zero period is shown with the first preset label instead of a formatted duration plus
		// suffix.
		if ( Period.ZERO.equals(timeBefore) )
		{
			((TextView) entryLayout.findViewById( R.id.textPrimary ))
					.setText( getResources().getStringArray(R.array.fragment_edit_reminder_preset_times)[0] );
		}
		else
		{
			((TextView) entryLayout.findViewById( R.id.textPrimary ))
					.setText( periodFormatter.print(reminder.getTime()) + getString(R.string.fragment_reminder_time_suffix) );
		}
		View delBtn = entryLayout.findViewById( R.id.deleteBtn );
		delBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The delete button's direct parent is taken to be the entry view, and its current
				// index in the container is looked up for removal.
				ViewGroup vg = (ViewGroup) v.getParent();
				int index = remindersContainer.indexOfChild( vg );
				remindersContainer.removeViewAt( index );
			}
		});
		
		// pos must lie between 0 and the current child count. Callers pass an index that is at or
		// before the trailing child.
		remindersContainer.addView( entryLayout, pos );
	}
	
	protected ArrayList<Reminder> getReminders()
	{
		ArrayList<Reminder> result = null;
		
		// Subtracting one leaves out the trailing child. With three children, only indices 0 and 1
		// are read.
		int numReminders = remindersContainer.getChildCount()-1; 
		if ( numReminders > 0 )
		{
			ArrayList<Reminder> list = new ArrayList<Reminder>( numReminders );
			for ( int i = 0; i < numReminders; i++ )
			{
				Object obj = remindersContainer.getChildAt(i).getTag();
				// Children without a Reminder tag are skipped, so the list can be shorter than
				// numReminders.
				if ( obj != null && obj instanceof Reminder )
				{
					list.add( (Reminder)obj );
				}
			}
			// Returns null rather than an empty list when no reminder was found.
			if ( list.size() > 0 )
			{
				result = list;
			}
		}
		
		return result;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public void setLocation( String location )
	{
		this.location = location;
	}
	
	public String getSubLocation()
	{
		return subLocation;
	}
	
	public void setSubLocation( String subLocation )
	{
		this.subLocation = subLocation;
	}
	
	public Calendar getStartTime()
	{
		return startTime;
	}
	
	/**
	 * Keeps the end after the start. If the new start reaches or passes the end, the end becomes
	 * start plus one hour; for example, moving the start to 12:00 while the end is 11:00 gives a
	 * 13:00 end.
	 */
	protected void setStartTime( Calendar time )
	{
		startTime = time;
		
		if ( !endTime.after( startTime ) )
		{
			// endTime is changed in place and then passed through setEndTime, so UNTIL is adjusted
			// and the times are revalidated as for any end change.
			endTime.setTimeInMillis( startTime.getTimeInMillis() );
			endTime.add( Calendar.HOUR_OF_DAY, 1 );
			setEndTime( endTime );
			ChooseStartEndTimeFragment frag = (ChooseStartEndTimeFragment)
					getChildFragmentManager().findFragmentByTag(START_END_TIME_FRAGMENT_TAG);
			// The time fragment is expected to exist under its tag once initUI has run. It is told
			// the new end so that its display matches.
			frag.setEndTime( endTime );
		}
		else
		{
			validateEventTime();
		}
	}
	
	public Calendar getEndTime()
	{
		return endTime;
	}
	
	/**
	 * Stores the new end, refreshes the recurrence texts when the event repeats, and revalidates
	 * the times in every case.
	 */
	protected void setEndTime( Calendar time )
	{
		endTime = time;
		
		// Each time the end changes, UNTIL is reset to one period after the new end. For example,
		// an end of 5 Mar with WEEKLY gives an UNTIL of 12 Mar. Any other frequency keeps its UNTIL.
		if ( recur != null )
		{
    		String freq = recur.getFrequency();
    		if ( StringUtils.equalsIgnoreCase("DAILY", freq) )
    		{
    	        DateTime repeatEnd = new DateTime( time.getTimeInMillis() ).plusDays( 1 );
    	        // UNTIL is built as an ical4j Date from the shifted millisecond value.
    	        recur.setUntil( new net.fortuna.ical4j.model.Date(repeatEnd.getMillis()) );
    		}
    		else if ( StringUtils.equalsIgnoreCase("WEEKLY", freq) )
    		{
    	        DateTime repeatEnd = new DateTime( time.getTimeInMillis() ).plusWeeks( 1 );
    	        recur.setUntil( new net.fortuna.ical4j.model.Date(repeatEnd.getMillis()) );
    		}
    		else if ( StringUtils.equalsIgnoreCase("MONTHLY", freq) )
    		{
    	        DateTime repeatEnd = new DateTime( time.getTimeInMillis() ).plusMonths( 1 );
    	        recur.setUntil( new net.fortuna.ical4j.model.Date(repeatEnd.getMillis()) );
    		}
    		else
    		{
                // Other frequencies are only logged. Their UNTIL is left as it was.
                TokKnoxLog.e( TAG, "Recurrence frequence of %s is not supported!", freq );
    		}
    		updateRecurrenceUIViews();
		}
		
		validateEventTime();
	}

	public String getNotes()
	{
		return notesText.getText().toString();
	}
	
	public void setNotes( String notes )
	{
		notesText.setText( notes );
	}
	
	/**
	 * Creates the holder on the first pick and updates it on later ones. The sample then shows the
	 * color at once.
	 */
	public void setColor( int color )
	{
		if ( eventColor == null )
		{
			eventColor = new MutableInt( color );
		}
		else
		{
			eventColor.setValue( color );
		}
		eventColorSample.setBackgroundColor( color );
	}

	protected void updateRecurrenceUIViews()
	{
		// A non-repeating event shows the "never" text and hides the end-repeat row.
		if ( recur == null )
		{
			repeatTimeBtn.setText( getString(R.string.fragment_new_event_details_repeat_mode_never) );
			endRepeatContainer.setVisibility(View.GONE);
		}
		else
		{
    		String frequency = recur.getFrequency();
    		// Only daily, weekly and monthly rules get a formatted description. For other
    		// frequencies the button keeps its previous text.
    		if ( StringUtils.equalsIgnoreCase(frequency, "DAILY")
    				|| StringUtils.equalsIgnoreCase(frequency, "WEEKLY")
    				|| StringUtils.equalsIgnoreCase(frequency, "MONTHLY") )
    		{
				EventRecurrence evtRec = new EventRecurrence();
				// The rule is parsed into the picker library's EventRecurrence form, and the event
				// start is set on it so the formatter can describe the rule relative to that
				// start.
				evtRec.parse( recur.toString() );
				Time t = new Time();
				t.set( startTime.getTimeInMillis() );
				evtRec.setStartDate( t );
    			repeatTimeBtn.setText(
    					EventRecurrenceFormatter
    					.getRepeatString(getActivity(), getResources(), evtRec, false) );
    		}
    		else
    		{
    			TokKnoxLog.e( TAG, "Unsupported repeat frequency of %s", frequency );
    		}
			Date until = recur.getUntil();
			if ( until == null )
			{
				endRepeatText.setText( R.string.recurrence_end_continously );
			}
			else
			{
				// Both formatters are created on first use and cached for later calls.
				if ( dateFormat == null )
				{
		            dateFormat = android.text.format.DateFormat.getMediumDateFormat( getActivity() );
				}
				if ( dayOfWeekFormat == null )
				{
					dayOfWeekFormat = new SimpleDateFormat( "E ", Locale.getDefault() );
				}
				// The "E " pattern gives the abbreviated weekday plus a space, which is followed
				// by the locale's medium date.
				endRepeatText.setText( dayOfWeekFormat.format(until) + dateFormat.format(until) );
			}
			endRepeatContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRecurrenceSet( String rruleStr )
	{
		// A null rule string clears the recurrence, so the event no longer repeats.
		if ( rruleStr == null )
		{
			recur = null;
		}
		else
		{
			try
			{
				// If parsing fails the stack trace is printed and the previous recur is kept.
				RRule rrule = new RRule( rruleStr );
				recur = rrule.getRecur();
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
			}
		}
		// Refreshes the texts, then rechecks the times, because a new UNTIL can make an otherwise
		// valid end invalid.
		updateRecurrenceUIViews();
		validateEventTime();
	}
	
}
