/*
 * Shared setup for Robolectric tests. start launches the StandInServer once and keeps it in a
 * static field, then registers a binder for every SpiceService subclass declared in the manifest
 * so that bindService reaches a real service instance. stop shuts the server down and clears the
 * field. waitFor drives the main looper until a condition holds. Tests call start in setup and
 * stop in teardown. start may be called again while running; it then keeps the server but binds
 * fresh service instances.
 */
package com.valrenex.gps;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.ProgressBar;

import com.nispok.snackbar.SnackbarManager;
import com.octo.android.robospice.SpiceService;
import com.valrenex.gps.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: the server stand-in, each SpiceService of the
 * manifest answering its binding, and a wait that lets the main looper and the request threads
 * finish.
 */
public final class TestHost {
    /**
     * Null whenever no server is running. start and stop keep it that way, so start after stop
     * launches a new server on the default port.
     */
    private static StandInServer server;

    private TestHost() {}

    public static StandInServer start() throws Exception {
        if (server == null) {
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
        }
        // Robolectric keeps static state from test to test: no snackbar of an earlier test is current.
        ReflectionHelpers.setStaticField(SnackbarManager.class, "snackbarReference", null);
        final Application app = RuntimeEnvironment.getApplication();
        // AppCompat's TintResources load drawable classes through the system class loader, which
        // here holds an uninstrumented android-all; one framework ProgressBar built through the
        // application's own resources caches the right drawable class for them.
        new ProgressBar(app);
        // Reads the services declared in the app's manifest. Class.forName throws if a declared
        // name has no class on the test classpath.
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            final Class<?> cls = Class.forName(info.name);
            if (SpiceService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                final Service service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
                final Intent intent = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(app, cls), service.onBind(intent));
            }
        }
        // Returns the running server, whether it was just started or kept from an earlier call.
        return server;
    }

    public static void stop() {
        if (server != null) {
            // Clears the field after stopping, so a second stop does nothing and the next start
            // makes a new server.
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition. So once ten seconds pass, the
        // condition gets one last check before the AssertionError.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task posted to the main looper, which is how results handed back
            // from request threads get delivered. The sleep between rounds gives those threads
            // time to work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
