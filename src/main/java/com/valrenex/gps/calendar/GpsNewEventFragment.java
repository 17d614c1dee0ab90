/*
 * Guesses the event type from the title before the details screen opens. The title is matched,
 * ignoring case, as a prefix against each preset title in order; the first match's index is
 * stored, otherwise EVENT_TYPE_OTHERS, and GpsNewEventActivity reads it through
 * getGuessEventTypePosition.
 */
package com.valrenex.gps.calendar;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.NewEventFragment;

import org.apache.commons.lang3.StringUtils;

public class GpsNewEventFragment extends NewEventFragment {
	public static final int EVENT_TYPE_OTHERS=-1;
	private String[] gpsEventTypes;
	
	private int guessEventTypePos=EVENT_TYPE_OTHERS;
	
	@Override
	public void onEditDetailsButtonClicked() {
		String _title=title;
		if(StringUtils.isNotBlank(_title)){
			if(null==gpsEventTypes){
				// Loaded once and kept for later clicks.
				gpsEventTypes=getResources().getStringArray(R.array.fragment_new_event_preset_titles);
			}
			
			int i=0;
			//find event type by prefix
			int eventTypeCount=gpsEventTypes.length;
			boolean found=false;
			while(!found && i<eventTypeCount){
				String eventName=gpsEventTypes[i];
				if(_title.length()>=eventName.length()){
					String prefix=_title.substring(0, eventName.length());
					
					if(StringUtils.equalsIgnoreCase(prefix, eventName)){
						found=true;
					}
				}
				
				if(!found){
					i++;
				}
			}
			
			if(found){
				guessEventTypePos=i;
			}else{
				guessEventTypePos=EVENT_TYPE_OTHERS;
			}
		}
		
		super.onEditDetailsButtonClicked();
	}
	
	public int getGuessEventTypePosition(){
		return guessEventTypePos;
	}
}
