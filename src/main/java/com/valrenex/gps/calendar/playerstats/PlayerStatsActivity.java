/*
 * Lets an admin edit per-player statistics for one calendar event, with a players list on one side
 * of a sliding pane and an editor for the selected player on the other. onStart loads the event
 * and the signed-in organization in parallel. Each listener stores its result and calls
 * onDataArrived, which runs only once both have arrived; it then picks the stats template and
 * extracts the per-player stats map. Edits from EditPlayerStatsFragment go into that map. The save
 * action rewrites the event's iCal text from the map, sends an update request, and closes the
 * activity on success. All of this state is written to the instance Bundle as strings and read
 * back in onCreate.
 */
package com.valrenex.gps.calendar.playerstats;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.valrenex.gps.calendar.robospice.CalendarApiService;
import com.valrenex.gps.calendar.ui.SelectPlayerDialogFragment;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.robospice.TokKnoxRequestListener;
import com.valrenex.tokknox.ui.InstructionFragment;
import com.valrenex.tokknox.ui.ProgressDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allow admin to set players' statistics of some event:
 *
 * +---------------------+----------------------+
 * |                     |                      |
 * |       Players       |    Player stats.     |
 * |        List         |         for one      |
 * |       Fragment      |        player        |
 * |                     |                      |
 * +---------------------+----------------------+
 */
public class PlayerStatsActivity
    extends TokKnoxActivity
    implements PlayersListFragment.OnPlayerSelectedListener,
               SelectPlayerDialogFragment.OnPlayerSelectedListener,
               EditPlayerStatsFragment.EditEventsListener
{
	private static final String TAG = "PlayersStatsAct";
	
	/**
	 * Bundle keys for the org template name and for the whole stats map, which is stored as one
	 * JSON object string.
	 */
	private static final String STATE_KEY_ORG_TEMPLATE_NAME = "StateKey.orgTemplateName";
	private static final String STATE_KEY_STATS_STR = "PlayerStatsAct.statsStr";
	
	private static final String FRAGMENT_TAG_INSTRUCTION = "InstructionFragment";
	private static final String FRAGMENT_TAG_PROGRESS_DIALOG = "ProgressDialog";
	private static final String FRAGMENT_TAG_PLAYER_STATS = "PlayerStatsFragment";
	
	/**
	 * Required; onCreate throws IllegalArgumentException when neither the intent nor the saved
	 * state supplies it.
	 */
	private String eventId; //extra: from intent or saved instance
	/**
	 * Stays null until onDataArrived has merged the event and org data; while null, onStart
	 * reloads the event and onPlayerSelected ignores taps.
	 */
	private String templateName; //extra: from saved instance
	private String calendarId; //extra: from saved instance
	/**
	 * iCal text of the loaded event; saveStatistics builds the updated event body from it and the
	 * stats map.
	 */
	private String iCalMsg; //extra: from saved instance
	/**
	 * Null means the org is not loaded yet. An empty string means it loaded without a usable
	 * template, which still lets onDataArrived proceed.
	 */
	private String orgTemplateName;  //extra: from saved instance
	
	private SlidingPaneLayout slidingPane;
	private EventsSource eventsSource;
	/**
	 * Held only until onDataArrived extracts the stats from it, then cleared.
	 */
	private EventImpl event;
	private EventsSource.SimpleEventsSourceListener eventsSourceListener;
	private OrgInfoSource orgInfoSource;
	private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
	
	/**
	 * Started in onStart and stopped in onStop; it only runs the save request.
	 */
	private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
	private UpdateRequestListener updateReqListener = new UpdateRequestListener();
	
	/**
	 * Per-player stats keyed by user ID, created lazily by whichever path first stores an entry.
	 */
	private Map<String/*playerId*/, JSONObject> stats;
	/**
	 * True while the editor fragment is in edit mode; the save action is hidden during that time.
	 */
	private boolean editing;
	
	//Override:
	
	@Override
    protected void onCreate(/*NULLABLE*/ Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_player_stats);
		
		this.setUpAppBar(R.id.appBar);
		
		// Retrieve the event's ID:
		if(savedInstanceState == null) //first creation
		{
			// On first creation only the event ID is known, so the other fields stay null and
			// onStart triggers both loads.
			this.eventId = this.getIntent().getStringExtra("FragArgKeys.EventId");
		}
		else //restore
		{
			this.eventId = savedInstanceState.getString("FragArgKeys.EventId");
			this.templateName = savedInstanceState.getString("GpsFragArgKeys.statsTemplateName");
			this.calendarId = savedInstanceState.getString("FragArgKeys.CalendarId");
			this.iCalMsg = savedInstanceState.getString("FragArgKeys.iCalMsg");
			this.orgTemplateName = savedInstanceState.getString(STATE_KEY_ORG_TEMPLATE_NAME);
			// Each key is a player ID. A value that is not a JSON object is logged and skipped,
			// and stats stays null when no entry is valid.
			String statsStr = savedInstanceState.getString(STATE_KEY_STATS_STR);
			if(statsStr != null)
			{
				try
				{
					JSONObject json = new JSONObject(statsStr);
					for(Iterator<String> itr = json.keys(); (itr != null) && itr.hasNext(); )
					{
						String key = itr.next();
						JSONObject val = json.optJSONObject(key);
						if(val != null)
						{
							if(this.stats == null)
							{
								this.stats = new HashMap<String, JSONObject>();
							}
							this.stats.put(key, val);
						}
						else
						{
							TokKnoxLog.w(TAG, "Failed to retrieve statistics with key %s from saved instance state!", key);
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					TokKnoxLog.e(TAG, "Failed to restore the stats from saved instance state!");
				}
			}
			// Present only if state was saved before onDataArrived consumed the event.
			String eventStr = savedInstanceState.getString("FragArgKeys.event");
			if(eventStr != null)
			{
				this.event = GsonFactory.obtain().fromJson(eventStr, EventImpl.class);
			}
		}
		if(this.eventId == null)
		{
			throw new IllegalArgumentException("Missing event ID in intent or saved instance state");
		}
		
		// Whenever the pane settles, the menu is refreshed, because onPrepareOptionsMenu shows the
		// save action based on whether the pane is open.
		this.slidingPane = (SlidingPaneLayout)this.findViewById(R.id.slidingPane);
        this.slidingPane.setShadowResource(R.drawable.sliding_panel_shadow);
        this.slidingPane.setSliderFadeColor(this.getResources().getColor(R.color.pale_gray));
        this.slidingPane.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener()
        {
        	@Override
		    public void onPanelClosed(View panel)
		    {
        		PlayerStatsActivity.this.supportInvalidateOptionsMenu(); //refresh menu
		    }
            @Override
            public void onPanelOpened(View panel)
            {
            	PlayerStatsActivity.this.setTitle(R.string.activity_player_stats_title);
            	PlayerStatsActivity.this.supportInvalidateOptionsMenu(); //refresh menu
            }
        });
        // Start with the players list visible.
        this.slidingPane.openPane();
		
        //Events source:
        this.eventsSource = new SpiceEventsSource();
        // Stores the event and then tries the merge; nothing else happens until the org data has
        // also arrived.
        this.eventsSourceListener = new EventsSource.SimpleEventsSourceListener()
        {
        	@Override
		    public void onEventLoaded(EventsSource source, EventImpl event)
		    {
        		PlayerStatsActivity.this.event = event;
        		PlayerStatsActivity.this.onDataArrived();
		    }
        	
	        @Override
	        public void onEventNotFound(EventsSource source, String eventId)
	        {
	        	TokKnoxLog.e(TAG, "Event with ID %s does not exist on the server.", eventId);
	        }
        };
        
        //Org. data listener:
        this.orgInfoSource = new SpiceOrgInfoSource(this);
        // Derives orgTemplateName from the org data, or sets it to the empty string when a field
        // is missing, so the merge never waits forever on a loaded org.
        this.orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener()
        {
        	@Override
        	public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization organization)
        	{
        		Organization.Data orgData = organization.getData();
        		if(orgData == null)
        		{
        			TokKnoxLog.w(TAG, "Org data not defined by org with ID %s. Unknown player template name!", organization.getId());
        			PlayerStatsActivity.this.orgTemplateName = ""; //digest it
        		}
        		else if(StringUtils.isNotBlank(orgData.playerTemplateTS) && StringUtils.isNotBlank(orgData.sportsType)) 
        		{
        			// For example, sportsType "hockey" and playerTemplateTS "7" give
        			// "special_hockey-player-7.json".
        			PlayerStatsActivity.this.orgTemplateName = String.format("special_%s-player-%s.json", orgData.sportsType, orgData.playerTemplateTS);
        		}
        		else
        		{
        			TokKnoxLog.w(TAG, "Org data of org with ID %s has not defined both playerTemplateTS and sportsType!", organization.getId());
        			PlayerStatsActivity.this.orgTemplateName = ""; //digest it
        		}
        		PlayerStatsActivity.this.onDataArrived();
        	}
        	
        	@Override
        	public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId)
        	{
        		TokKnoxLog.e(TAG, "Currently signed in org with ID %s not found!", orgId);
        	}
        };
        
		FragmentManager fragMgr = this.getSupportFragmentManager();
		
		//Show the instruction until a player's stats are being edited.
		
		Fragment playerStatsFrag = fragMgr.findFragmentByTag(FRAGMENT_TAG_PLAYER_STATS);
		// After a configuration change the FragmentManager restores an existing player editor,
		// which is kept; otherwise the placeholder instruction fills the detail area.
		if(playerStatsFrag == null)
		{
			Fragment instructionFrag = InstructionFragment.newInstance(R.string.activity_player_stats_instruction);
			fragMgr.beginTransaction().replace(R.id.playerStats, instructionFrag, FRAGMENT_TAG_INSTRUCTION).commit();
		}
    }
	
	@Override
	protected void onSaveInstanceState(/*NOT_NULL*/ Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written every time; the remaining values are written only when set, so a restore sees
		// null for anything never loaded.
		outState.putString("FragArgKeys.EventId", this.eventId);
		if(this.templateName != null)
		{
			outState.putString("GpsFragArgKeys.statsTemplateName", this.templateName);
		}
		
		if(this.orgTemplateName != null)
		{
			outState.putString(STATE_KEY_ORG_TEMPLATE_NAME, this.orgTemplateName);
		}
		
		// Serialized with the same Gson factory that onCreate uses to read it back.
		if(this.event != null)
			outState.putString("FragArgKeys.event", GsonFactory.obtain().toJson(this.event));
		
		if(this.stats != null)
		{
			// The map is written as a single JSON object keyed by player ID, the format onCreate
			// parses. A player whose entry fails is logged and left out.
			JSONObject json = new JSONObject();
			for(String key : this.stats.keySet())
			{
				try
				{
					json.put(key, this.stats.get(key));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					TokKnoxLog.e(TAG, "Failed to save to instance state the statistics of player with ID %s", key);
				}
			}
			outState.putString(STATE_KEY_STATS_STR, json.toString());
		}
		
		if(this.calendarId != null)
			outState.putString("FragArgKeys.CalendarId", this.calendarId);
		if(this.iCalMsg != null)
			outState.putString("FragArgKeys.iCalMsg", this.iCalMsg);
	}
	
	@Override
    protected void onStart()
    {
    	super.onStart();

    	// Listeners are added before the sources start and load; onStop removes them in the
    	// reverse order.
    	this.eventsSource.addListener(this.eventsSourceListener);
        ((SpiceEventsSource)this.eventsSource).start(this);
        
        this.orgInfoSource.addListener(this.orgInfoSourceListener);
        ((SpiceOrgInfoSource)this.orgInfoSource).start();
        
        this.spiceMgr.start(this);
        
        // A non-null templateName means the merge already happened before a restore, so the event
        // is not fetched again.
        if(this.templateName == null)
        {
        	this.eventsSource.load(this.eventId);
        }
        
        // Also skipped when the restored value is the empty string, since that still counts as
        // loaded.
        if(this.orgTemplateName == null)
        {
        	this.orgInfoSource.load(Session.getCurrent().getOrgId());
        }
    }
    
	@Override
	protected void onStop()
	{
		// Tears down in the reverse order of onStart before the superclass stops.
		this.spiceMgr.shouldStop();
		((SpiceOrgInfoSource)this.orgInfoSource).stop();
		this.orgInfoSource.removeListener(this.orgInfoSourceListener);
		((SpiceEventsSource)this.eventsSource).stop();
		this.eventsSource.removeListener(this.eventsSourceListener);
		
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
		// openPane returns false when the pane cannot slide or is already open; only then does
		// back leave the activity.
		if(!this.slidingPane.openPane())
		{
			super.onBackPressed();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu); //first draw navigation buttons
    	
		this.getMenuInflater().inflate(R.menu.activity_player_stats, menu);
		
		return true;
    }
    
	@Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
		super.onPrepareOptionsMenu(menu); //fist setup navigation buttons
		
		// Saving is offered only when no player is being edited and the list pane is showing.
		menu.findItem(R.id.action_save).setVisible(!this.editing && this.slidingPane.isOpen());
		
		return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled;
    	if(R.id.action_save == item.getItemId())
    	{
    		this.saveStatistics();
    		handled = true;
    	}
    	else
    	{
    		handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
    
    /** Callback method, invoked when a player is selected in the players list. */
    @Override
    public void onPlayerSelected(PlayersListFragment fragment, User player)
	{
    	// Without a template the editor fragment cannot be built, so the selection is dropped.
    	if(this.templateName == null)
		{
			TokKnoxLog.w(TAG, "Template not known. Ignore player selected event.");
		}
		else
		{
			FragmentManager fragMgr = this.getSupportFragmentManager();
			EditPlayerStatsFragment editPlayerStatsFrag = (EditPlayerStatsFragment)fragMgr.findFragmentByTag(FRAGMENT_TAG_PLAYER_STATS);
			// If the current editor already shows this player (IDs compared case-insensitively),
			// it is kept along with its state. Otherwise a new editor is seeded with that player's
			// stored stats, or null.
			if((editPlayerStatsFrag == null) ||
			   !StringUtils.equalsIgnoreCase(player.getUserId(), editPlayerStatsFrag.getPlayerId()))
			{
				editPlayerStatsFrag = EditPlayerStatsFragment.newInstance(player.getUserId(), (this.stats != null) ? this.stats.get(player.getUserId()) : null, this.templateName);
				fragMgr.beginTransaction().replace(R.id.playerStats, editPlayerStatsFrag, FRAGMENT_TAG_PLAYER_STATS).commit();
				this.toggleEditingState(false);
			}
			
			// The title changes to the player's name only when the pane actually slides closed;
			// onPanelOpened restores the activity title.
			if(this.slidingPane.closePane()) //will animate
			{
				this.setTitle(UserFormatter.formatName(player.getDisplayName(), player.getFirstName(), player.getLastName(), player.getEmail()));
			}
		}
	}
    
    @Override
    public void onEditStart(EditPlayerStatsFragment fragment)
    {
    	this.toggleEditingState(true);
    }
    
    @Override
    public void onEditFinish(EditPlayerStatsFragment fragment, String playerId, JSONObject newStats)
    {
    	// Stores the edited stats, then replaces the editor with a fresh one in view mode showing
    	// them, and slides back to the list.
    	if(this.stats == null)
    	{
    		this.stats = new HashMap<String, JSONObject>();
    	}
    	this.stats.put(playerId, newStats);
    	
    	Fragment playerEditorFrag = EditPlayerStatsFragment.newInstance(playerId, newStats, this.templateName);
    	this.getSupportFragmentManager().beginTransaction().replace(R.id.playerStats, playerEditorFrag, FRAGMENT_TAG_PLAYER_STATS).commit();
    	this.toggleEditingState(false);
    	
    	this.slidingPane.openPane(); //will animate
    }
    
    @Override
    public void onCopyFromAnotherPlayer(EditPlayerStatsFragment fragment)
    {
    	// The players list fragment is looked up in the layout by ID; its players list and names
    	// list are read by the same index.
    	PlayersListFragment playersListFrag = (PlayersListFragment)this.getSupportFragmentManager().findFragmentById(R.id.playersList);
    	UsersList otherPlayers = playersListFrag.getPlayers();
    	if((otherPlayers != null) && (otherPlayers.size() != 0))
    	{
    		List<String> otherPlayerNames = playersListFrag.getPlayerNames();
			
			int numOtherPlayers = otherPlayers.size();
			String[] otherPlayerIDs = new String[numOtherPlayers];
			String[] otherPlayerNamesArr = new String[numOtherPlayers];
			
			// Collect IDs and names and provide them to the SelectPlayerDialogFragment so that
			// the later can save its instance while the activity is destroyed due to config. change:
			for(int i = 0; i < numOtherPlayers; ++i)
			{
				otherPlayerIDs[i] = otherPlayers.get(i).getUserId();
				otherPlayerNamesArr[i] = otherPlayerNames.get(i);
			}
			
    		SelectPlayerDialogFragment selPlayerDlg = SelectPlayerDialogFragment.newInstance(otherPlayerIDs, otherPlayerNamesArr);
    		selPlayerDlg.show(this.getSupportFragmentManager(), "SelectPlayerDialog"); // Will display
    	}
    	else
    	{
    		TokKnoxLog.w(TAG, "No available player for selection to copy his stats from.");
    	}
    }
    
    @Override
    public void onPlayerSelected(SelectPlayerDialogFragment fragment, String playerId)
    {
    	// The chosen player's stats are deep-copied through a string round trip so the stored
    	// entry is left unchanged.
    	JSONObject sourceStats = null;
    	if(this.stats != null)
    	{
	    	sourceStats = this.stats.get(playerId);
    	}
    	JSONObject clonedSourceStats = null;
    	if(sourceStats != null)
    	{
	    	try
	        {
	    		clonedSourceStats = new JSONObject(sourceStats.toString()); //! We don't want to ch.orig stats
	    		
	        	//Expected structure:
	        	// ( {\"Add Generic\" : [{\"Generic:\"{\"label\":\"Position\",\"value\":\"middle\"} }, {...} ]}
	        	
	        	JSONArray genericFields = clonedSourceStats.getJSONArray("Add Generic");
	        	// Clears each Generic field's value and keeps its label. For example,
	        	// [{"Generic":{"label":"Position","value":"middle"}}] becomes
	        	// [{"Generic":{"label":"Position"}}]. If "Add Generic" is absent, getJSONArray
	        	// throws after the clone is assigned, so the clone is used with its values intact.
	        	for(int i = 0, iMax = genericFields.length(); i < iMax; ++i)
	        	{
	        		JSONObject fieldContainer = genericFields.optJSONObject(i);
	        		if(fieldContainer != null)
	        		{
	        			JSONObject field = fieldContainer.optJSONObject("Generic");
	        			if(field != null)
	        				field.remove("value");
	        		}
	        	}
	        }
	        catch(JSONException e)
	        {
	        	e.printStackTrace();
	        }
    	}
    	
    	FragmentManager fragMgr = this.getSupportFragmentManager();
		// The copy is shown in a new editor but not put into stats here; it is stored only through
		// onEditFinish.
		EditPlayerStatsFragment editPlayerStatsFrag = EditPlayerStatsFragment.newInstance(playerId, clonedSourceStats, this.templateName);
		fragMgr.beginTransaction().replace(R.id.playerStats, editPlayerStatsFrag, FRAGMENT_TAG_PLAYER_STATS).commit();
		this.toggleEditingState(false);
    }
    
    @Override
    public void onCopyToAllOtherPlayers(EditPlayerStatsFragment fragment, String sourcePlayerId, JSONObject baseStats)
    {	
    	PlayersListFragment playersListFrag = (PlayersListFragment)this.getSupportFragmentManager().findFragmentById(R.id.playersList);
    	UsersList otherPlayers = playersListFrag.getPlayers();
    	if((otherPlayers != null) && (otherPlayers.size() != 0))
    	{
    		if(this.stats == null)
    		{
    			this.stats = new HashMap<String, JSONObject>();
    		}
    		for(User user : otherPlayers)
    		{
    			// The source player is skipped by a case-insensitive ID match. Each other player
    			// gets an independent copy, which overwrites any existing entry; a copy that fails
    			// to parse is skipped, and the success toast still shows.
    			if(!StringUtils.equalsIgnoreCase(sourcePlayerId, user.getUserId()))
    	    	{
    				try
    				{
	    				JSONObject clonedStats = new JSONObject(baseStats.toString());
	    				this.stats.put(user.getUserId(), clonedStats);
    				}
    				catch(JSONException e)
    				{
    					e.printStackTrace();
    				}
    	    	}
    		}
    		
    		Toast.makeText(this, R.string.activity_player_stats_copy_stats_to_others_success_msg, Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		TokKnoxLog.w(TAG, "Players list is empty. Skipped copying stats from player %s to all other players.", sourcePlayerId);
    	}
    }
    
    //M e t h o d s:
    
    private void toggleEditingState(boolean active)
    {
    	// Invalidating the menu re-runs onPrepareOptionsMenu so the save action follows this flag.
    	this.editing = active;
    	this.supportInvalidateOptionsMenu(); //refresh menu
    }
	
	private void onDataArrived()
	{
		// Called by both load listeners; only the call that arrives second, when both values are
		// set, does the work.
		if((this.event != null) && (this.orgTemplateName != null))
		{
			this.calendarId = this.event.getCalendarId();
			this.iCalMsg = this.event.getICalDefinition();
			
			
			String eventTemplateName = (String)this.event.getExtra("X-PGN-PLAYERSTATISTICSTEMPLATEFILENAME");
			if(StringUtils.isNotBlank(eventTemplateName) && StringUtils.isNotBlank(this.orgTemplateName))
			{
				// The template with the lexicographically greater name wins, e.g.
				// "special_hockey-player-15.json" over "special_hockey-player-12.json".
				this.templateName = (eventTemplateName.compareTo(this.orgTemplateName) > 0) ? eventTemplateName : this.orgTemplateName; //take the newer one
			}
			else if(StringUtils.isNotBlank(eventTemplateName))
			{
				this.templateName = eventTemplateName;
			}
			else if(StringUtils.isNotBlank(this.orgTemplateName))
			{
				this.templateName = this.orgTemplateName;
			}
			else
			{
				TokKnoxLog.e(TAG, "Missing template name from both event and org data!");
				// With no template the event is kept and no stats are extracted, so
				// onPlayerSelected keeps ignoring selections.
				this.templateName = null; //avoid later problems
			}
			
			if(this.templateName != null)
			{
				// calendarId and iCalMsg were already copied out, so the event can be dropped and
				// is no longer written to saved state.
				this.stats = PlayerStatsCompat.extract(this.event);
				this.event = null;
				
				// Makes sure every player who already has stats appears in the list.
				if((this.stats != null) && (this.stats.keySet().size() > 0))
				{
					PlayersListFragment playersListFrag = (PlayersListFragment)this.getSupportFragmentManager().findFragmentById(R.id.playersList);
					playersListFrag.ensurePlayersShown(this.stats.keySet());
				}
			}
		}
	}
	
	private void saveStatistics()
	{
		// A null result means the stats could not be written into the iCal text; the user then
		// gets the failure toast and no request is sent.
		String updatediCalMsg = PlayerStatsCompat.save(this.iCalMsg, this.stats);
		if(updatediCalMsg != null)
		{
			//Show progress dialog
	        ProgressDialogFragment progressDlg = ProgressDialogFragment.newInstance(this.getString(R.string.message_stats_updating));
	        // The progress dialog is shown before the request is executed; the response goes to
	        // updateReqListener.
	        progressDlg.show(this.getSupportFragmentManager(), FRAGMENT_TAG_PROGRESS_DIALOG);
			UpdateEventRequest updateEventReq = new UpdateEventRequest(this.eventId, this.calendarId, updatediCalMsg);
			this.spiceMgr.execute(updateEventReq, "UpdateEvent", -1L, this.updateReqListener);
		}
		else
		{
			Toast.makeText(this, R.string.message_stats_update_failure, Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Passes the success and failure message resources to the base listener; on success it also
	 * finishes the activity so the parent screen shows again.
	 */
	private class UpdateRequestListener
	extends TokKnoxRequestListener<EventImpl>
	{
		public UpdateRequestListener()
		{
			super(PlayerStatsActivity.this, R.string.message_stats_update_success, R.string.message_stats_update_failure);
		}
		
		@Override
	    public void onRequestSuccess(EventImpl result)
	    {
			super.onRequestSuccess(result);
			PlayerStatsActivity.this.finish(); //close activity. Leave parent be restored.
	    }
	}
}
