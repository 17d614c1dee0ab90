/*
 * Checks that the notice source reports a mandatory update when the installed version name is set
 * to "0.8". A listener appends a word for whichever callback fires. The test starts the source
 * with the application, asks it to check and waits for the first callback. Exactly one callback
 * must have fired, and it must be the mandatory one.
 */
package com.valrenex.tokknox.update;

import android.app.Application;

import com.valrenex.gps.TestHost;
import com.valrenex.tokknox.update.robospice.SpiceAppNoticeSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpiceAppNoticeSourceTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void anInstalledVersionBelowTheMinimumMustUpdate() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Changes the installed version name in the shadow package manager's own package info, so
        // the source reads "0.8" as the running version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.8";
        // Holds one word per callback fired; "mandatory" alone means the mandatory callback fired
        // once and no other did.
        final StringBuilder outcome = new StringBuilder();
        final SpiceAppNoticeSource source = new SpiceAppNoticeSource();
        source.addListener(new AppNoticeSource.AppNoticeListener() {
            @Override
            public void onMandatoryUpdateAvailable(AppNoticeSource s) {
                outcome.append("mandatory");
            }

            @Override
            public void onOptionalUpdateAvailable(AppNoticeSource s) {
                outcome.append("optional");
            }

            @Override
            public void onUpdateNotFound(AppNoticeSource s) {
                outcome.append("none");
            }

            @Override
            public void onError(Exception e) {
                outcome.append("error");
            }
        });
        // start runs before checkAppUpdate, and stop ends the test after the result.
        source.start(app);
        source.checkAppUpdate(app);
        // The answer comes asynchronously; any callback makes the builder non-empty and ends the
        // wait.
        TestHost.waitFor(() -> outcome.length() > 0);
        assertEquals("mandatory", outcome.toString());
        source.stop();
    }
}
