/*
 * A single Robolectric test that launches the home activity with TestHost running. If the home
 * activity starts another activity, that one is built instead. The test prints the visible text of
 * the resulting screen and renders it to a 480 by 800 PNG. TestHost.start runs first so the server
 * and the bound services exist before any activity makes requests. stop runs in finally, so the
 * server is shut down even when a step fails.
 */
package com.valrenex.gps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.gps.navigation.GpsHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: the server stand-in and the launcher under Robolectric. Prints what the
 * first screen shows and writes its screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.start();
        try {
            Activity screen = Robolectric.buildActivity(GpsHomeActivity.class).setup().get();
            // Pops the first activity the home screen started, if any. That activity is then built
            // from the recorded intent and made visible in its place.
            final Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(cls, next).setup().visible().get();
            }
            // The condition holds at once, so this only idles the main looper a single time to run
            // posted work before the screen is read.
            TestHost.waitFor(() -> true);

            System.out.println("First screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());

            final View root = screen.getWindow().getDecorView();
            // Measured and laid out at exactly 480 by 800 pixels so the drawing matches the
            // bitmap's size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory; the target directory must
            // already exist there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            TestHost.stop();
        }
    }

    private static void print(View view) {
        // Walks the view tree depth-first, printing each visible TextView's text, or its hint in
        // brackets when the text is empty. Visibility is checked only on the TextView itself, so
        // visible children of a hidden parent still print.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            final TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
