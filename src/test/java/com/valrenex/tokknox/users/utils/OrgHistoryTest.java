/*
 * Checks under Robolectric that OrgHistory counts a time as an update until update records it,
 * that it then stores the time in milliseconds under the org's key in the OrgHistory.pref
 * preferences, and that after a null update the same time counts as an update again.
 */
package com.valrenex.tokknox.users.utils;

import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrgHistoryTest {

    @Test
    public void keepsTheLastModifiedTimeInItsPreferences() {
        final Context context = RuntimeEnvironment.getApplication();
        final OrgHistory history = OrgHistory.getInstance(context);
        final DateTime modified = new DateTime(1000L);

        // Nothing has been recorded for "org" yet, so the first sighting of a time counts as an
        // update.
        assertTrue(history.hasUpdated("org", modified));
        history.update("org", modified);
        assertFalse(history.hasUpdated("org", modified));
        // A time even one millisecond after the recorded one already counts as an update.
        assertTrue(history.hasUpdated("org", modified.plusMillis(1)));
        assertEquals(1000L, context.getSharedPreferences("OrgHistory.pref", Context.MODE_PRIVATE).getLong("org", 0));

        history.update("org", (DateTime) null);
        assertTrue(history.hasUpdated("org", modified));
    }
}
