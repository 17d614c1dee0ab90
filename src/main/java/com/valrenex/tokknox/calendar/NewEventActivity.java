/*
 * Base activity for the new-event flow. It shows the subclass's first step once, keeps the event's
 * day across recreation, and swaps later steps in through goToFragment with back-stack entries.
 * Steps report back through listener interfaces: the first step asks for details, the details step
 * reports completion, and the colour dialog reports picks, which are forwarded to the details
 * step. On completion the activity answers RESULT_OK and closes.
 */
package com.valrenex.tokknox.calendar;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;

import java.util.Calendar;

/**
 * Creates a new event in steps: the first fragment (given by the subclass) asks for the title and
 * the calendar; its edit-details button leads to the details fragment, which sends the event.
 * The day of the new event comes from the extra FragArgKeys.NewEventDate (epoch millis), today
 * when absent.
 */
public abstract class NewEventActivity extends TokKnoxActivity
        implements NewEventFragment.OnEditDetailsListener, NewEventDetailsFragment.OnActionListener,
        ChooseColorDialog.OnColorSelectedListener {

    /**
     * Tag of the first step; later steps use the tags given to goToFragment.
     */
    private static final String FRAGMENT_TAG_INITIAL = "NewEvent";
    private static final String STATE_KEY_DESIRED_DATE = "StateKey.desiredDate";

    /**
     * A java.util.Calendar holding the day of the new event, taken from the intent on first start
     * and from the saved state after recreation; protected so subclasses can read it.
     */
    protected Calendar desiredDate;

    /**
     * @return the first step of the new event
     */
    protected abstract Fragment getInitialFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // Starts as now, so a missing extra leaves today's date and the current time of day.
        desiredDate = Calendar.getInstance();
        if (savedInstanceState == null) {
            desiredDate.setTimeInMillis(getIntent().getLongExtra(FragArgKeys.ARGS_KEY_NEW_EVENT_DATE,
                    desiredDate.getTimeInMillis()));
            // Only on first start, because after recreation the fragment manager brings back the
            // shown step and its back stack, and a replace here would swap the restored step for a
            // fresh first step.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, getInitialFragment(), FRAGMENT_TAG_INITIAL)
                    .commit();
        } else {
            // The key is present here because onSaveInstanceState writes it on every save.
            desiredDate.setTimeInMillis(savedInstanceState.getLong(STATE_KEY_DESIRED_DATE));
        }

        // Going back from a later step shows the activity's own title again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means only the first step is shown; the action bar can be
                // absent, so it is checked before use.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0
                        && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getTitle());
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as epoch millis, the same form the intent extra uses.
        outState.putLong(STATE_KEY_DESIRED_DATE, desiredDate.getTimeInMillis());
    }

    /**
     * Shows the fragment in place of the current step, so that back returns to that step.
     *
     * @param fragment   the next step
     * @param tag        the tag of the next step, also the name of its back stack entry
     * @param titleResId the title shown while the step is on screen
     */
    protected void goToFragment(Fragment fragment, String tag, @StringRes int titleResId) {
        // Replacing keeps one step in the container, and the back stack entry lets back undo the
        // replacement and show the previous step again.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commit();
        if (getSupportActionBar() != null) {
            // The title is set directly and is not part of the back stack entry, which is why the
            // listener in onCreate restores it when the stack empties.
            getSupportActionBar().setTitle(titleResId);
        }
    }

    @Override
    public void onAction(NewEventDetailsFragment frag, int action, Object param) {
        // Any other action is ignored.
        if (NewEventDetailsFragment.ACTION_COMPLETE == action) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onColorSelected(ChooseColorDialog dialog, int color) {
        // A picked colour only matters while the details step is on screen; otherwise it is
        // dropped.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (current instanceof NewEventDetailsFragment) {
            ((NewEventDetailsFragment) current).setColor(color);
        }
    }
}
