/*
 * Extends the shared account-settings screen with a role spinner and team-specific fields, hiding
 * or locking them by the current session's organization category. For flight teams, onCreateView
 * hides the player, parent, address, phone and role controls, and onUserLoaded fills only a
 * read-only role title. For other organizations, the loaded role chooses a spinner position,
 * initRoleChoicesSpinner builds the list with or without its trailing unspecified entry, and
 * onItemSelected shows the player fields only at position 1. On save, validateInput checks the
 * player number and createNewInfo turns the position back into a role and extras;
 * roleUnspecifiedShown and the position survive recreation through the saved-state bundle.
 */
package com.valrenex.gps.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.gps.R;
import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.settings.AccountFragment;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment registers itself as the spinner's selection listener. As a result, role changes
 * made by the user and the setSelection calls in initRoleChoicesSpinner both run onItemSelected,
 * which adjusts which fields are visible.
 */
public class GpsAccountFragment extends AccountFragment implements AdapterView.OnItemSelectedListener {
   private static final String TAG = "GpsAccountFragment";

   /**
    * These are the keys that onSaveInstanceState writes and onViewCreated reads back, so both
    * sides must use the same ones.
    */
   private static final String STATE_KEY_ROLE_CHOICE = "GpsAcctFrag.roleChoice";
   private static final String STATE_KEY_ROLE_UNSPECIFIED_SHOWN =
      "GpsAcctFrag.roleUnspecifiedShown";

   protected Spinner roleChoices;
   protected TextView playerNumberLabel;
   protected EditText playerNumberText;
   protected TextView roleTitleLabel;
   protected EditText roleTitleText;
   protected View parentSection;
   protected EditText parentNameEditText;
   protected EditText parentPhoneEditText;
   protected EditText parentEmailEditText;
   protected EditText parent2NameEditText;
   protected EditText parent2PhoneEditText;
   protected EditText parent2EmailEditText;
   protected TextView aboutMeLabel;
   protected EditText aboutMeEditText;

   /**
    * True when the spinner holds the full role array, including the unspecified entry, because the
    * user's role was blank. After recreation this flag decides which list is rebuilt, so that a
    * saved position 3 still exists.
    */
   private boolean roleUnspecifiedShown;

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState ) {
     // The inherited address and phone editors hidden below are touched only after this call
     // returns.
     View layout = super.onCreateView( inflater, container, savedInstanceState );
      
      roleChoices = (Spinner) layout.findViewById( R.id.roleChoices );
      roleChoices.setOnItemSelectedListener( this );
      // Disabled here until the role list is built in initRoleChoicesSpinner.
      roleChoices.setEnabled( false );
      playerNumberLabel = (TextView) layout.findViewById( R.id.playerNumberLabel );
      playerNumberText = (EditText) layout.findViewById( R.id.playerNumber );
      roleTitleLabel = ((TextView) layout.findViewById( R.id.roleTitleLabel ));
      roleTitleText = ((EditText) layout.findViewById( R.id.roleTitle ));
      parentSection = layout.findViewById( R.id.parentSectionContainer );
      parentNameEditText = (EditText) layout.findViewById( R.id.parentName );
      parentPhoneEditText = (EditText) layout.findViewById( R.id.parentPhone );
      parentEmailEditText = (EditText) layout.findViewById( R.id.parentEmail );
      parent2NameEditText = (EditText) layout.findViewById( R.id.parent2Name );
      parent2PhoneEditText = (EditText) layout.findViewById( R.id.parent2Phone );
      parent2EmailEditText = (EditText) layout.findViewById( R.id.parent2Email );
      aboutMeLabel = (TextView) layout.findViewById( R.id.aboutMeLabel );
      aboutMeEditText = (EditText) layout.findViewById( R.id.aboutMe );
      
      // GONE takes the views out of the layout instead of leaving blank space. The role title
      // stays visible but disabled because fillInFlightTeamUserInfo writes a read-only value into
      // it.
      if( Session.getCurrent().getOrganizationCategory() == GpsOrgCategory.FLIGHT_TEAM ) {
         // hide player, parent, address, office and home phone controls and the role spinner
         playerNumberLabel.setVisibility( View.GONE );
         playerNumberText.setVisibility( View.GONE );
         parentSection.setVisibility( View.GONE );
         layout.findViewById( R.id.addressLabel ).setVisibility( View.GONE );
         addressLine1EditText.setVisibility( View.GONE );
         addressLine2EditText.setVisibility( View.GONE );
         addressLine3EditText.setVisibility( View.GONE );
         layout.findViewById( R.id.officeLabel ).setVisibility( View.GONE );
         officePhoneEditText.setVisibility( View.GONE );
         layout.findViewById( R.id.homeLabel ).setVisibility( View.GONE );
         homePhoneEditText.setVisibility( View.GONE );
         roleTitleText.setEnabled( false );
         layout.findViewById( R.id.roleLabel ).setVisibility( View.GONE );
         roleChoices.setVisibility( View.GONE );
      }
      
      return layout;
   }

   @Override
   public void onViewCreated( View view, Bundle savedInstanceState ) {
      super.onViewCreated( view, savedInstanceState );
      
      // Without saved state, the spinner is built later, when onUserLoaded runs. When restoring, a
      // missing position key falls back to 2, the family entry, and a missing flag reads as false,
      // which gives the short list. Example: a blank-role user saved with the flag true and
      // position 3 is rebuilt from the full array with position 3 selected.
      if( savedInstanceState != null ) {
         // need to re-init the role choices spinner so that it displays the
         // proper items and has the current item selected
         initRoleChoicesSpinner( 
               savedInstanceState.getBoolean( STATE_KEY_ROLE_UNSPECIFIED_SHOWN ),
               savedInstanceState.getInt( STATE_KEY_ROLE_CHOICE, 2 ) );
      }
   }

   /**
    * Each call builds a new adapter that replaces the spinner's list, selects selectedPosition,
    * and then enables the spinner that onCreateView disabled. selectedPosition must fall inside
    * the chosen list: the short list drops the last array entry, so the unspecified position
    * exists only when showUnspecifiedRole is true.
    */
   private void initRoleChoicesSpinner( boolean showUnspecifiedRole, int selectedPosition ) {
      // initialize the role choices spinner
      int roleNamesResId = R.array.fragment_account_role_choices;
      int spinnerItemViewResId = android.R.layout.simple_spinner_item;
      int spinnerDropDownViewResId = android.R.layout.simple_spinner_dropdown_item;

      if( showUnspecifiedRole ) {
         ArrayAdapter<CharSequence> adapter =
            ArrayAdapter.createFromResource(
               getActivity(), roleNamesResId, spinnerItemViewResId);
         adapter.setDropDownViewResource( spinnerDropDownViewResId );
         roleChoices.setAdapter( adapter );
         // Position 3 is the last "unspecified" entry of the full array; callers pass it for a
         // blank role, and a restored position is kept as saved.
         roleChoices.setSelection( selectedPosition );
      }
      else {
         // use all role names except the last (unspecified) one
         String[] arr = getResources().getStringArray( roleNamesResId );
         int arrLen = arr.length;
         // The capacity matches the number of entries copied, and the loop stops one short so that
         // the final array item is left out. Example: a four-name array yields a list of its first
         // three names, at positions 0 to 2.
         ArrayList<String> arrList = new ArrayList<String>( arrLen - 1 );
         for( int i = 0; i < arrLen - 1; i++ ) {
            arrList.add( arr[i] );
         }
         ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(
               getActivity(), spinnerItemViewResId, arrList );
         // Set the dropdown view resource
         adapter.setDropDownViewResource( spinnerDropDownViewResId );
         roleChoices.setAdapter( adapter );
         roleChoices.setSelection( selectedPosition );
      }
      roleChoices.setEnabled( true );
   }

   @Override
   protected void onUserLoaded( User user ) {
      super.onUserLoaded( user );
      
      if( Session.getCurrent().getOrganizationCategory() == GpsOrgCategory.FLIGHT_TEAM ){
         fillInFlightTeamUserInfo( user );
      }
      else{
         fillInClubTeamUserInfo( user );
      }
   }

   /**
    * Maps the role text case-insensitively to a spinner position (staff 0, player 1, family 2) and
    * rebuilds the spinner without the unspecified entry. A blank role instead shows that entry at
    * position 3. Examples: "Player" gives 1, "coach" falls to 2 with a warning, and "  " counts as
    * blank and selects 3.
    */
   private void fillInClubTeamUserInfo( User user ) {
      final String role = user.getRole();
      if( StringUtils.isNotBlank( role ) ) {
         int selectedPos;
         if( StringUtils.equalsIgnoreCase( "staff", role ) ) {
            selectedPos = 0;
         }
         else if( StringUtils.equalsIgnoreCase( "player", role ) ) {
            selectedPos = 1;
         }
         else if( StringUtils.equalsIgnoreCase( "family", role ) ) {
            selectedPos = 2;
         }
         else{
            // some other invalid or unrecognized role. display as a family
            // member and the user can choose what they want to display as.
            selectedPos = 2;
            TokKnoxLog.w( TAG, "User %s has an unrecognized role %s. Display as %s",
               user.getEmail(), role, roleChoices.getItemAtPosition( 2 ) );
         }
         
         roleUnspecifiedShown = false;
         initRoleChoicesSpinner( roleUnspecifiedShown, selectedPos );
      }
      else {
         // the user's role is blank: show the unspecified role item
         TokKnoxLog.d( TAG, "User %s has not set any role.", user.getEmail() );
         
         roleUnspecifiedShown = true;
         initRoleChoicesSpinner( roleUnspecifiedShown, 3 );
      }
      
      // Extras are copied into the editors for every role, including fields that stay hidden for
      // staff or family. createNewInfo discards them again unless position 1 is selected when
      // saving.
      roleTitleText.setText( user.getStringExtras( "title" ) );
      playerNumberText.setText( user.getStringExtras( "playerNumber" ) );
      parentNameEditText.setText( user.getStringExtras( "parentName" ) );
      parentPhoneEditText.setText( user.getStringExtras( "parentPhoneNumber" ) );
      parentEmailEditText.setText( user.getStringExtras( "parentEmail" ) );
      parent2NameEditText.setText( user.getStringExtras( "parent2Name" ) );
      parent2PhoneEditText.setText( user.getStringExtras( "parent2PhoneNumber" ) );
      parent2EmailEditText.setText( user.getStringExtras( "parent2Email" ) );
      // about me textarea should only display for player role
      if( StringUtils.equalsIgnoreCase( role, "player" ) ) {
         aboutMeLabel.setVisibility( View.VISIBLE );
         aboutMeEditText.setVisibility( View.VISIBLE );
         aboutMeEditText.setText( user.getStringExtras( "note" ) );
      }
   }

   /**
    * Only the role title is written. The spinner is never built for flight teams, so it stays
    * disabled and hidden. Staff gets the singular form of the tournament-staff plural, since the
    * quantity passed is 1. Any other role, including null, relabels the field as the team and
    * shows the title extra, or a missing-info string when that extra is blank.
    */
   private void fillInFlightTeamUserInfo( User user ) {
      // if the user has role "staff", assume their role title is "tournament
      // staff"
      // otherwise the role is "player" and the role title is the team name
      String role = user.getRole();
      if( StringUtils.equalsIgnoreCase( "staff", role ) ) {
         roleTitleText.setText( getResources().getQuantityString(
               R.plurals.role_label_staff_tournament, 1 ) );
      }
      else{
         roleTitleLabel.setText( R.string.activity_contact_info_team );
         String teamName = user.getStringExtras( "title" );
         if( StringUtils.isNotBlank( teamName ) ){
            roleTitleText.setText( teamName );
         }
         else{
            roleTitleText.setText( R.string.general_info_missing );
         }
      }
   }
   
   @Override
   public void onSaveInstanceState( Bundle outState ) {
      super.onSaveInstanceState( outState );
      
      outState.putBoolean( STATE_KEY_ROLE_UNSPECIFIED_SHOWN, roleUnspecifiedShown );
      // The position is skipped when the spinner was never created, and onViewCreated then falls
      // back to position 2. The flag is saved in every case.
      if( roleChoices != null ) {
         outState.putInt( STATE_KEY_ROLE_CHOICE, roleChoices.getSelectedItemPosition() );
      }
   }

   @Override
   protected View validateInput() {
      // Only one view can be reported as invalid, so the base class's result is kept when it has
      // one, and the player-number check runs only when everything else passed.
      View erratic = super.validateInput();
      if( erratic == null ) {
         final String numStr = playerNumberText.getText().toString();
         // A blank number is accepted; otherwise every character must be a Unicode digit. "12"
         // passes, while "-1", "1.5" or "12 " make the number editor the returned view. The
         // editor's text is checked even while it is hidden for a non-player role.
         if( StringUtils.isNotBlank( numStr )
            && ( !StringUtils.isNumeric( numStr ) ) ) {
            TokKnoxLog.e( TAG, "Player number %s invalid.", numStr );
            erratic = playerNumberText;
         }
      }

      return erratic;
   }

   /**
    * Starts from the base class's edited user and overwrites the role and team extras, passing
    * null rather than an empty or whitespace string.
    */
   protected User createNewInfo() {
      User newInfo = super.createNewInfo();

      String s;
      if( StringUtils.isNotBlank( roleTitleText.getText() ) ) {
         newInfo.setExtras( "title", roleTitleText.getText().toString() );
      }
      else {
         newInfo.setExtras( "title", null );
      }

      final Session current = Session.getCurrent();
      // Flight-team users have no spinner, so they keep the session's role. Their title is still
      // read from the editor, which onCreateView disabled.
      if( current.getOrganizationCategory() == GpsOrgCategory.FLIGHT_TEAM ) {
         // settings for flight team users are unchanged, so use existing values
         newInfo.setRole( current.getRole() );
      }
      else{
         // user may have changed his/her role.  Set values based on what's in the spinner.
         final int roleChoice = roleChoices.getSelectedItemPosition();
         // Positions follow the same order fillInClubTeamUserInfo uses. Staff and family clear
         // every player-only extra but keep the title. The default branch covers the unspecified
         // entry at 3 and INVALID_POSITION (-1) when nothing is selected, and it also clears the
         // role and title.
         switch( roleChoice ) {
            case 0:   // staff
               newInfo.setRole( "staff" );
               newInfo.setExtras( "playerNumber", null );
               newInfo.setExtras( "parentName", null );
               newInfo.setExtras( "parentPhoneNumber", null );
               newInfo.setExtras( "parentEmail", null );
               newInfo.setExtras( "parent2Name", null );
               newInfo.setExtras( "parent2PhoneNumber", null );
               newInfo.setExtras( "parent2Email", null );
               newInfo.setExtras( "note", null );
               break;

            case 1:   // player
               newInfo.setRole( "player" );
               // Each player field is stored when it has non-whitespace text and is set to null
               // otherwise, so "   " in a parent email is saved as null.
               s = playerNumberText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "playerNumber", s );
               }
               else {
                  newInfo.setExtras( "playerNumber", null );
               }
               s = parentNameEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parentName", s );
               }
               else {
                  newInfo.setExtras( "parentName", null );
               }
               s = parentPhoneEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parentPhoneNumber", s );
               }
               else {
                  newInfo.setExtras( "parentPhoneNumber", null );
               }
               s = parentEmailEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parentEmail", s );
               }
               else {
                  newInfo.setExtras( "parentEmail", null );
               }
               s = parent2NameEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parent2Name", s );
               }
               else {
                  newInfo.setExtras( "parent2Name", null );
               }
               s = parent2PhoneEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parent2PhoneNumber", s );
               }
               else {
                  newInfo.setExtras( "parent2PhoneNumber", null );
               }
               s = parent2EmailEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "parent2Email", s );
               }
               else {
                  newInfo.setExtras( "parent2Email", null );
               }
               s = aboutMeEditText.getText().toString();
               if( StringUtils.isNotBlank( s ) ) {
                  newInfo.setExtras( "note", s );
               }
               else {
                  newInfo.setExtras( "note", null );
               }

               break;

            case 2:   // family
               newInfo.setRole( "family" );
               newInfo.setExtras( "playerNumber", null );
               newInfo.setExtras( "parentName", null );
               newInfo.setExtras( "parentPhoneNumber", null );
               newInfo.setExtras( "parentEmail", null );
               newInfo.setExtras( "parent2Name", null );
               newInfo.setExtras( "parent2PhoneNumber", null );
               newInfo.setExtras( "parent2Email", null );
               newInfo.setExtras( "note", null );

               break;

            default:
               newInfo.setRole( null );
               newInfo.setExtras( "title", null );
               newInfo.setExtras( "playerNumber", null );
               newInfo.setExtras( "parentName", null );
               newInfo.setExtras( "parentPhoneNumber", null );
               newInfo.setExtras( "parentEmail", null );
               newInfo.setExtras( "parent2Name", null );
               newInfo.setExtras( "parent2PhoneNumber", null );
               newInfo.setExtras( "parent2Email", null );
               newInfo.setExtras( "note", null );
               break;
         }
      }

      return newInfo;
   }

   /**
    * This runs both for user taps and for programmatic selections. Flight-team sessions are
    * ignored because their controls stay as onCreateView left them.
    */
   public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
      if( Session.getCurrent().getOrganizationCategory() != GpsOrgCategory.FLIGHT_TEAM ) {
         // Position 1 (player) shows the number, parent and about-me controls and turns the title
         // field into a playing-position field.
         if( position == 1 ) {
            // display player data entry controls
            roleTitleLabel.setText( R.string.fragment_account_role_player_position );
            roleTitleLabel.setVisibility( View.VISIBLE );
            roleTitleText.setHint(
               R.string.fragment_account_role_player_position );
            roleTitleText.setVisibility( View.VISIBLE );
            playerNumberLabel.setVisibility( View.VISIBLE );
            playerNumberText.setVisibility( View.VISIBLE );
            parentSection.setVisibility( View.VISIBLE );
            aboutMeLabel.setVisibility( View.VISIBLE );
            aboutMeEditText.setVisibility( View.VISIBLE );
         }
         else{
            // hide the role title section if the user selected the [unspecified role] item
            // (position 3), and hide all player data entry controls.
            if( 3 == position ) {
               roleTitleLabel.setVisibility( View.GONE );
               roleTitleText.setVisibility( View.GONE );
            }
            else {
               roleTitleLabel.setVisibility( View.VISIBLE );
               roleTitleText.setVisibility( View.VISIBLE );
            }
            roleTitleLabel.setText( R.string.fragment_account_role_title );
            roleTitleText.setHint(
               R.string.fragment_account_role_title );
            playerNumberLabel.setVisibility( View.GONE );
            playerNumberText.setVisibility( View.GONE );
            parentSection.setVisibility( View.GONE );
            aboutMeLabel.setVisibility( View.GONE );
            aboutMeEditText.setVisibility( View.GONE );
         }
      }
   }

   /**
    * Resets the title label and hint and hides the player controls, but leaves the title field's
    * visibility as the last selection set it.
    */
   public void onNothingSelected( AdapterView<?> parent ) {
      if( Session.getCurrent().getOrganizationCategory() != GpsOrgCategory.FLIGHT_TEAM ) {
         // hide all player data entry controls
         roleTitleLabel.setText( R.string.fragment_account_role_title );
         roleTitleText.setHint(
            R.string.fragment_account_role_title );
         playerNumberLabel.setVisibility( View.GONE );
         playerNumberText.setVisibility( View.GONE );
         parentSection.setVisibility( View.GONE );
         aboutMeLabel.setVisibility( View.GONE );
         aboutMeEditText.setVisibility( View.GONE );
      }
   }
}
