/*
 * Hosts the agenda and supplies it an event filter that can restrict events to games of the user's
 * flight team. When the team name is unknown at start, the current user is loaded. The user's
 * "title" extra becomes the team name, the menu is refreshed and an AgendaFragment is added if
 * none exists. The team name and show-all choice are saved and restored. The filter menu item
 * appears only for a known team and a "player" role. Its dialog choice updates the filter, which
 * notifies observing fragments.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.gps.calendar.ui.ChooseFlightGamesDialog;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.EventFilter;
import com.valrenex.tokknox.calendar.model.EventFilterSupplier;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;

import java.util.Observable;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity showing the calendar agenda, optionally filtered to the games of the user's flight team.
 * 
 */
public class FlightCalendarActivity extends TokKnoxActivity implements BaseEventsListFragment.OnEventSelectedListener, EventFilterSupplier, ChooseFlightGamesDialog.OnFlightGamesChosenListener {

	private static final String STATE_KEY_MY_FLIGHT_TEAM_NAME = "StateKey.myFlightTeamName";
	private static final String STATE_KEY_SHOW_ALL_GAMES = "StateKey.showAllGames";
	private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

	private FlightGamesFilterObservable filterObservable;
	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		// Both branches create the filter before super.onCreate, which can recreate fragments
		// whose onAttach already asks for getEventFilterObservable.
		if ( savedInstanceState == null ) {

			filterObservable = new FlightGamesFilterObservable();

			super.onCreate( savedInstanceState );

			setContentView( R.layout.fragment_container );

		} else {

			filterObservable = new FlightGamesFilterObservable();

			filterObservable.setMyFlightTeamName( savedInstanceState.getString( STATE_KEY_MY_FLIGHT_TEAM_NAME ) );
			// Notifies observers, but none are registered yet at this point.
			filterObservable.updateFilter( savedInstanceState.getBoolean( STATE_KEY_SHOW_ALL_GAMES ) );
			super.onCreate( savedInstanceState );
			setContentView( R.layout.fragment_container );

		}

		usersSource = new SpiceUsersSource( this );
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			@Override
			public void onUserLoaded( UsersSource source, User user ) {
				// The team name comes from the user's "title" extra. If it is null, the next
				// onStart loads the user again.
				filterObservable.setMyFlightTeamName( user.getStringExtras( "title" ) );
				supportInvalidateOptionsMenu();

				FragmentManager fragMgr = getSupportFragmentManager();
				Fragment content = fragMgr.findFragmentByTag( FRAGMENT_TAG_CONTENT );
				// Adds the agenda only if it is absent, so a fragment restored by the system is
				// not duplicated.
				if ( null == content ) {
					content = new AgendaFragment();
					fragMgr.beginTransaction()
					.replace( R.id.fragmentContainer, content, FRAGMENT_TAG_CONTENT )
					.commit();
				}
			}
		};
	}


	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( STATE_KEY_SHOW_ALL_GAMES, filterObservable.isAllGamesShown() );
		final String teamName = filterObservable.getMyFlightTeamName();
		// A null team name is not saved; on restore it reads back as null and the user is
		// reloaded.
		if ( teamName != null ) {
			outState.putString( STATE_KEY_MY_FLIGHT_TEAM_NAME, teamName );
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		usersSource.addListener( usersSourceListener );
		((SpiceUsersSource) usersSource).start();
		// A known team name only needs the menu refreshed so the filter item's visibility is
		// recomputed.
		if ( filterObservable.getMyFlightTeamName() == null ) {
			usersSource.load( Session.getCurrent().getUserId() );
		} else {
			supportInvalidateOptionsMenu();
		}
	}


	@Override
	public void onStop() {
		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener( usersSourceListener );
		super.onStop();
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_calendar, menu );

		final String title = getString( R.string.action_choose_calendar_tournament );
		// Appends the horizontal ellipsis character, U+2026, to the filter action's title.
		menu.findItem( R.id.action_filter ).setTitle( title + Character.toString( (char) 0x2026 ) );

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		super.onPrepareOptionsMenu( menu );

		final MenuItem add = menu.findItem( R.id.action_add );
		add.setVisible( false );

		final MenuItem filter = menu.findItem( R.id.action_filter );
		// Visible only when the team name is known and the session role equals "player", ignoring
		// case.
		filter.setVisible(
			filterObservable.getMyFlightTeamName() != null &&
			StringUtils.equalsIgnoreCase( "player", Session.getCurrent().getRole() )
		);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = true;
		if ( R.id.action_filter == item.getItemId() ) {
			// Dialog index 0 means all games and 1 means the team's games only; updateFilter is
			// the reverse mapping.
			final ChooseFlightGamesDialog dialog = ChooseFlightGamesDialog.newInstance( filterObservable.isAllGamesShown() ? 0 : 1 );
			dialog.show( getSupportFragmentManager(), "ChooseFlightGamesDialog" );
		} else {
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}

	@Override
	public void onEventSelected( BaseEventsListFragment fragment, EventImpl event ) {
		// Event selection is not handled here.
	}


	@Override
	public void onFlightGamesChosen( ChooseFlightGamesDialog dialog, int choice ) {
		// Choice 0 sets showAll to true; any other choice restricts the filter to the team.
		filterObservable.updateFilter( choice == 0 );
	}


	@Override
	public Observable getEventFilterObservable() {
		// The same object serves as both the observable and the filter, so observers always read
		// the current criteria.
		return filterObservable;
	}


	@Override
	public EventFilter getFilter() {
		return filterObservable;
	}


	/**
	 * Helper class to store the criteria used to filter flight calendar events.
	 * If the user's team name is known and he chooses not to display all games, then
	 * only games where his team is the home or the away team are shown.
	 * 
	 */
	private static class FlightGamesFilterObservable extends Observable implements EventFilter {

		private String myTeamName;
		/**
		 * Defaults to false, so once a team name is known only that team's games show until the
		 * user picks all.
		 */
		private boolean showAll;


		// Updates the criteria and notifies registered observers.
		public void updateFilter( boolean showAll ) {
			this.showAll = showAll;
			setChanged();
			notifyObservers();
		}

		public boolean isAllGamesShown() {
			return showAll;
		}

		public String getMyFlightTeamName() {
			return myTeamName;
		}

		/**
		 * Does not notify observers; only updateFilter triggers a redraw.
		 */
		public void setMyFlightTeamName( String name ) {
			myTeamName = name;
		}


		@Override
		public boolean shouldFilter( EventImpl event ) {
			// Returns true to hide an event. With team "Hawks", an event whose home or away team
			// is "hawks" stays shown. Nothing is hidden while the team name is null or showAll is
			// true.
			return myTeamName != null && !showAll ?
				!StringUtils.equalsIgnoreCase( myTeamName, (String) event.getExtra( "X-PGN-HOMETEAM" ) ) &&
				!StringUtils.equalsIgnoreCase( myTeamName, (String) event.getExtra( "X-PGN-AWAYTEAM" ) )
				: false;
		}

	}

}
