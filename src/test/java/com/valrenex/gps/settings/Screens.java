/*
 * Walks Robolectric activities along the path a user takes through the settings tests: sign-in,
 * organisation choice, dashboard, then whatever screen comes next. Each screen after sign-in is
 * built by open() from the intent its predecessor started. open() records the screen's controller
 * and starting intent in two static maps. leaveAndComeBack and returnResult look their activity up
 * in those maps, so they work only on activities that came from open(). dashboard() empties the
 * maps, so it must run first in each test.
 */
package com.valrenex.gps.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's way to the screens of the settings tests: sign in, choose the organisation, reach the
 * dashboard, open the next screen, click a preference.
 */
final class Screens {

    /** The intent each opened activity was started with, for handing its result back. */
    private static final Map<Activity, Intent> requests = new HashMap<>();
    /**
     * The controller that built each activity, so leaveAndComeBack can drive that activity's
     * lifecycle later; an activity that open() did not build has no entry here.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Screens() {
    }

    /** Signs in through the sign-in screen, picks the team and returns its dashboard. */
    static GpsHomeActivity dashboard(String email, String password) throws Exception {
        // The maps are static and outlive a single test; clearing them here keeps activities from
        // an earlier test out of this one.
        requests.clear();
        controllers.clear();
        // The sign-in screen is built directly rather than through open, so it has no entry in
        // either map.
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        // open reads the intent the sign-in screen started, so it may run only once that screen is
        // finishing.
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = open(signIn, SignInOrgActivity.class);
        final RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        // More than one item is required because the click below goes to position count − 2, which
        // must exist.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // findViewHolderForAdapterPosition finds only laid-out children, so without this measure
        // and layout it returns null and the click fails. With four items, position count − 2 is
        // position 2, the second row from the end.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The team is the last organisation of the list.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView.performClick();
        // The chooser must be finishing before its start intent for the dashboard is read.
        TestHost.waitFor(() -> chooser.isFinishing());
        final GpsHomeActivity home = open(chooser, GpsHomeActivity.class);
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        return home;
    }

    /** Taps the dashboard tile with this name. */
    static void tapTile(GpsHomeActivity home, String name) {
        // Each tile is built afresh through getView with no view to reuse and must be a TextView,
        // or the cast fails. contentEquals compares the name with any CharSequence the tile holds,
        // styled text included. The tile's position doubles as its id in the click.
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            final TextView tile = (TextView) grid.getAdapter().getView(i, null, grid);
            if (name.contentEquals(tile.getText())) {
                grid.performItemClick(tile, i, i);
                return;
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /** Opens the settings from the dashboard's Settings tile. */
    static GpsSettingsActivity settings(GpsHomeActivity home) {
        tapTile(home, "Settings");
        return open(home, GpsSettingsActivity.class);
    }

    /**
     * Throws if no view has this id or if the view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Builds the activity that the given one started last, and checks its class. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // The intent is consumed from the shadow's record of started activities, so two calls
        // never return the same one. With none recorded, next is null and the line below throws.
        final Intent next = shadowOf(from).getNextStartedActivity();
        // Comparing class names makes a wrong screen fail with both names in the message.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup takes the new activity through create, start and resume, so its views are ready
        // for the caller.
        final ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        requests.put(controller.get(), next);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the activity for another screen and comes back to it. */
    static void leaveAndComeBack(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // from must have been built by open so that its starting intent is known. The result code
        // and intent are whatever from set before it finished.
        shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Answers the picture picker that the activity (or one of its fragments) started last. */
    static void pickPicture(Activity activity, int width, int height) throws Exception {
        // Consumes the request, so a second pick needs a new one.
        final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Each size has its own file in the cache directory, so a second pick of the same size
        // overwrites the first.
        final File file = new File(activity.getCacheDir(), "picked-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank; only its size matters. PNG is lossless, so the quality of 100
            // has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Lays the view out on a 480 by 800 screen. */
    static void layout(View view) {
        // EXACTLY specs force 480 by 800 whatever the view's own layout parameters ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Lets the main looper run past the next frame: a dialog's own posts wait behind the frame its
     * window asked for.
     */
    static void nextFrame() {
        // Advances the main looper's clock by 100 ms and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks the preference's row in the settings list. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        // An unknown key gives null here, the loop below finds no row, and the method ends in the
        // AssertionError.
        final Preference pref = fragment.findPreference(key);
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The rows of a preference list hold the Preference objects themselves, so identity
            // comparison finds the right row.
            if (adapter.getItem(i) == pref) {
                final View row = adapter.getView(i, null, list);
                // The click goes to the list's item listener, which hands it on to the preference
                // at that position.
                list.performItemClick(row, i, adapter.getItemId(i));
                nextFrame();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }
}
