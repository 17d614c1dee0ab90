/*
 * Shows EditGameStatsFragment for the event ID given in the launching intent, inside an app-bar
 * layout. When the fragment reports completion, the activity returns RESULT_OK and finishes.
 */
package com.valrenex.gps.calendar.gamestats;

import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class EditGameStatsActivity
        extends TokKnoxActivity
        implements EditGameStatsFragment.OnCompletionListener {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.layout_app_bar_activity );

        setUpAppBar( R.id.appBar );

        // The fragment is added only on first creation; after a restore the fragment manager
        // brings the old one back, so adding it again would stack a second copy.
        if ( null == savedInstanceState ) {

            final String eventId = getIntent().getStringExtra( "FragArgKeys.EventId" );

            // On first creation the intent must carry the event ID; without it the activity stops
            // at once with an exception.
            if ( null == eventId )
                throw new IllegalArgumentException( "Missing event ID in intent or saved instance state" );

            // Display the game stats editor
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace( R.id.fragmentContainer, EditGameStatsFragment.newInstance( eventId ), "ContentFragment" )
                    .commit();
        }
    }

    @Override
    public void onCompletion( EditGameStatsFragment fragment ) {

        // The activity that started this screen receives RESULT_OK.
        setResult( RESULT_OK );
        finish();
    }
}
