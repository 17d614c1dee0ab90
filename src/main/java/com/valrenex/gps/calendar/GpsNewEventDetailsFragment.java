/*
 * Extends the event details form with an opponent and a uniform, each picked in
 * AutoSavedStringsActivity from a content URI and returned through onActivityResult. Both values
 * come from the arguments on first creation and from saved state afterwards. The event type
 * spinner decides whether the opponent and uniform rows are shown and presets the RSVP box, and
 * createNewEvent then reads those row visibilities, adds the chosen values as event extras,
 * requests player RSVPs on the calendar named "Team", and maps the spinner position to a category.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.NewEventDetailsFragment;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.utils.StringSet;

public class GpsNewEventDetailsFragment extends NewEventDetailsFragment {
	/**
	 * Each key serves both the fragment arguments and the saved instance state.
	 */
	public static final String ARGS_KEY_OPPONENT="com.valrenex.gps.calendar.GpsNewEventDetailsFragment.opponent";
	public static final String ARGS_KEY_UNIFORM="com.valrenex.gps.calendar.GpsNewEventDetailsFragment.uniform";
	
	/**
	 * The codes tell the two pickers apart in onActivityResult; any other code goes to the base
	 * class.
	 */
	private static final int REQ_CODE_CHOOSE_OPPONENT=21;
	private static final int REQ_CODE_CHOOSE_UNIFORM=22;
	
	private String opponent;
	private Button opponentBtn;
	private String uniform;
	private Button uniformBtn;
	private View opponentContainer;
	private View uniformContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Either source may lack a key, leaving the field null.
		if(null==savedInstanceState){
			Bundle args=getArguments();
			if(null!=args){
				opponent=args.getString(ARGS_KEY_OPPONENT);
				uniform=args.getString(ARGS_KEY_UNIFORM);
			}
		}else{
			opponent=savedInstanceState.getString(ARGS_KEY_OPPONENT);
			uniform=savedInstanceState.getString(ARGS_KEY_UNIFORM);
		}
	}
	
	@Override
	public void onViewCreated(View layout, Bundle savedInstanceState) {
		super.onViewCreated(layout, savedInstanceState);
		
		opponentContainer = layout.findViewById(R.id.opponentContainer);
		opponentBtn = (Button) opponentContainer.findViewById(R.id.opponentText);
		opponentBtn.setText(opponent);
		opponentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker gets its title, layout, the teams content URI as data category and
				// the column "Name"; its pick comes back under "Extras.chosenString".
				startActivityForResult(new Intent(getActivity(), AutoSavedStringsActivity.class)
						.putExtra("Extras.activityTitleResId", R.string.fragment_choose_opponent_title)
						.putExtra("Extras.layoutResId", R.layout.fragment_choose_opponent)
						.putExtra("Extras.dataCategory", GpsCalendarContract.Teams.getContentUri(getActivity()).toString())
						.putExtra("Extras.dataName", "Name"),
								REQ_CODE_CHOOSE_OPPONENT);
			}
		});
		
		uniformContainer = layout.findViewById(R.id.uniformContainer);
		uniformBtn = (Button) uniformContainer.findViewById(R.id.uniformText);
		uniformBtn.setText(uniform);
		uniformBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), AutoSavedStringsActivity.class)
						.putExtra("Extras.activityTitleResId", R.string.fragment_choose_uniform_title)
						.putExtra("Extras.layoutResId", R.layout.fragment_choose_uniform)
						.putExtra("Extras.dataCategory", GpsCalendarContract.Uniforms.getContentUri(getActivity()).toString())
						.putExtra("Extras.dataName", "Name"),
								REQ_CODE_CHOOSE_UNIFORM);
			}
		});
		
		eventTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0, 1 and 4 (Home Game, Away Game and Tournament in createNewEvent)
				// show both rows and check RSVP; 2 (Practice) hides them but checks RSVP; all
				// others hide them and clear it.
				if(0==position || 1==position || 4==position){
					opponentContainer.setVisibility(View.VISIBLE);
					uniformContainer.setVisibility(View.VISIBLE);
					rsvp.setChecked(true);
				}else if(2==position){
					opponentContainer.setVisibility(View.GONE);
					uniformContainer.setVisibility(View.GONE);
					rsvp.setChecked(true);
				}else{
					opponentContainer.setVisibility(View.GONE);
					uniformContainer.setVisibility(View.GONE);
					rsvp.setChecked(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection the form takes the same state as positions 3 and above.
				opponentContainer.setVisibility(View.GONE);
				uniformContainer.setVisibility(View.GONE);
				rsvp.setChecked(false);
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Null values are not written, so they stay null after restore.
		if(null!=opponent){
			outState.putString(ARGS_KEY_OPPONENT, opponent);
		}
		
		if(null!=uniform){
			outState.putString(ARGS_KEY_UNIFORM, uniform);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
           case REQ_CODE_CHOOSE_OPPONENT: {
               // A cancelled picker keeps the earlier choice; on RESULT_OK the result intent is
               // expected to carry the string.
               if (Activity.RESULT_OK == resultCode) {
                   opponent=data.getStringExtra("Extras.chosenString");
                   opponentBtn.setText(opponent);
               }
               break;
           }
           case REQ_CODE_CHOOSE_UNIFORM: {
               if (Activity.RESULT_OK == resultCode) {
            	   uniform=data.getStringExtra("Extras.chosenString");
            	   uniformBtn.setText(uniform);
               }
               break;
           }
           default: {
               super.onActivityResult(requestCode, resultCode, data);
           }
       }
   }
	
	@Override
	protected EventImpl createNewEvent() {
		EventImpl newEvent = super.createNewEvent();
		
		// RSVPs are requested only from "player" and only on a calendar named "Team" with the box
		// checked; response visibility is only turned on here, never off.
		if("Team".equals(calendarName) 
				&& rsvp.isChecked()){
			StringSet rsvpRequested=new StringSet();
			rsvpRequested.add("player");
			newEvent.setRsvpRequested(rsvpRequested);
			
			if(publishRsvp.isChecked()){
				newEvent.setRsvpResponseVisible(true);
			}
		}
		
		// A hidden row drops its value even if chosen earlier: pick an opponent, then switch to
		// Practice, and no opposing-team extra is set.
		if(View.VISIBLE==opponentContainer.getVisibility()){
			if(null!=opponent){
				newEvent.setExtra("X-PGN-OPPOSINGTEAM", opponent);
			}
		}
		
		if(View.VISIBLE==uniformContainer.getVisibility()){
			if(null!=uniform){
				newEvent.setExtra("X-PGN-DRESSCODE", uniform);
			}
		}
		
		// map to iCal category
		String category;
		// Positions outside 0 to 4, such as -1 when nothing is selected, map to "Others".
		switch (eventTypes.getSelectedItemPosition()) {
			case 0:
				category = "Home Game";
				break;
				
			case 1:
				category = "Away Game";
				break;
				
			case 2:
				category = "Practice";
				break;
				
			case 3:
				category = "Meeting";
				break;
				
			case 4:
				category = "Tournament";
				break;
				
			default:
				category ="Others";
				break;
		}
		newEvent.setCategory(category);
		
		return newEvent;
	}
}
