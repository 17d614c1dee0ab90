/*
 * Trims the app category of the shared settings screen by organization. For flight-team sessions
 * it removes the calendar color, ratings and wallpaper entries. For other sessions it removes
 * ratings unless the role is staff, and makes a wallpaper click open the wallpaper chooser.
 */
package com.valrenex.gps.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.settings.SettingsFragment;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.wallpaper.ChooseWallpapersActivity;

import org.apache.commons.lang3.StringUtils;

public class GpsSettingsFragment extends SettingsFragment {
   
   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      if( Session.getCurrent().getOrganizationCategory() == GpsOrgCategory.FLIGHT_TEAM ) {
         // remove the calendar color, ratings and wallpaper preferences for flight teams
         PreferenceCategory appCat = (PreferenceCategory) findPreference( "pref_key_app_category" );
         
         Preference pref = findPreference( "pref_key_calendar_color" );
         // Each removal is guarded because findPreference returns null for a key that is absent
         // from the preference tree.
         if( pref != null ) {
            appCat.removePreference( pref );
         }
         pref = findPreference( "pref_key_ratings_publication" );
         if( pref != null ) {
            appCat.removePreference( pref );
         }
         pref = findPreference( "pref_key_wallpaper" );
         if( pref != null ) {
            appCat.removePreference( pref );
         }
      }
      else {
         // remove the ratings option unless the user is staff.
         PreferenceCategory appCat = (PreferenceCategory) findPreference( "pref_key_app_category" );
         Preference pref = findPreference( "pref_key_ratings_publication" );
         // The role comparison ignores case, and a null role counts as not staff, so those users
         // also lose the ratings entry.
         if( pref != null && !StringUtils.equalsIgnoreCase( "staff", Session.getCurrent().getRole() ) ) {
            appCat.removePreference( findPreference( "pref_key_ratings_publication" ) );
         }
         
         // update the post-click action for the wallpaper preference.
         Preference wallpaperPref = findPreference( "pref_key_wallpaper" );
         if( wallpaperPref != null ){
            wallpaperPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
               @Override
               public boolean onPreferenceClick( Preference preference ) {
                  startActivity( new Intent( getActivity(), ChooseWallpapersActivity.class ) );
                  // Returning true marks the click as handled, so the preference's default click
                  // handling does not also run.
                  return true;
               }
            } );
         }
      }
   }
}
