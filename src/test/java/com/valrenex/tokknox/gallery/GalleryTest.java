package com.valrenex.tokknox.gallery;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.gallery.ui.GalleryActivity;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * The device's media provider: starting a capture intent with a file URI asks it to scan the
     * file (the app targets an SDK below R); this one answers with the file's own URI.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            final Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in as the coach, picks the U12 team and taps the dashboard's Gallery tile. */
    static GalleryActivity openGallery() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("coach123");
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = Robolectric.buildActivity(SignInOrgActivity.class, nextStarted(signIn)).setup().get();
        final RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());

        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class, nextStarted(chooser)).setup().get();
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (ModuleId.Gallery.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        final Intent gallery = nextStarted(home);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
    }

    private static String text(Activity activity, int sectionId, int albumId) {
        return ((TextView) activity.findViewById(sectionId).findViewById(albumId).findViewById(R.id.itemsCount))
                .getText().toString();
    }

    /** A small PNG file, as a camera or another app would leave it. */
    static File writePng(File file) throws Exception {
        final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void galleryHomeCountsBothAlbumsAndImportsACameraPhoto() throws Exception {
        final GalleryActivity gallery = openGallery();
        TestHost.waitFor(() -> text(gallery, R.id.photoSection, R.id.album2).equals("1 photo")
                && text(gallery, R.id.documentSection, R.id.album2).equals("1 folder, 1 file"));
        assertEquals("0 photos", text(gallery, R.id.photoSection, R.id.album1));
        assertEquals("0 videos", text(gallery, R.id.videoSection, R.id.album2));

        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_photo));
        final Intent camera = nextStarted(gallery);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> text(gallery, R.id.photoSection, R.id.album1).equals("1 photo"));
    }
}
