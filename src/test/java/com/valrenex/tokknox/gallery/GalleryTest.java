/*
 * Drives the gallery screens as the coach of the third organisation. The tests cover the album
 * counts, a camera import, the browser of a shared album and of the user's own collection, and a
 * photo shared in from another app. openGallery and openSharedAlbum build each screen from the
 * intent the one before it started. The browser helpers read the item grid, whose adapter may hold
 * a null up row at position 0. position() turns a display name into a grid position that accounts
 * for that row. newFolder, actOn and pick play the dialogs and choosers by hand, idling the main
 * looper so their posted work runs.
 */
package com.valrenex.tokknox.gallery;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.document.ChooseShareMethodActivity;
import com.valrenex.tokknox.document.DriveBrowser;
import com.valrenex.tokknox.document.ImageViewerActivity;
import com.valrenex.tokknox.document.ShareItemsActivity;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.album.collection.MyCollectionActivity;
import com.valrenex.tokknox.gallery.album.shared.SharedAlbumActivity;
import com.valrenex.tokknox.gallery.ui.GalleryActivity;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.utils.Tree;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        /**
         * Only the path in arg is used. The returned bundle carries that file's own URI under
         * EXTRA_STREAM, and method and extras are ignored.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            final Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Every other operation answers with null or zero and stores nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Intent nextStarted(Activity activity) {
        // Consumes the recorded intent; null when the activity started nothing since the last
        // call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in as the coach, picks the U12 team and taps the dashboard's Gallery tile. */
    static GalleryActivity openGallery() throws Exception {
        // Follows the same steps as the settings tests' sign-in but builds each screen directly,
        // keeping no record of controllers or intents.
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("coach123");
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = Robolectric.buildActivity(SignInOrgActivity.class, nextStarted(signIn)).setup().get();
        final RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        // Waits for exactly four organisations. The click below goes to position 2, the third row,
        // after a layout that lets findViewHolderForAdapterPosition see the rows.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());

        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class, nextStarted(chooser)).setup().get();
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items must be Module objects or the cast throws. Every tile with the Gallery id
            // is clicked, since the loop does not stop at the first.
            if (ModuleId.Gallery.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        // If no tile matched, nothing was started, gallery is null and the next line throws.
        final Intent gallery = nextStarted(home);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
    }

    private static String text(Activity activity, int sectionId, int albumId) {
        // Looks up the count label inside the album tile inside the section, so the same album id
        // can be read in each section.
        return ((TextView) activity.findViewById(sectionId).findViewById(albumId).findViewById(R.id.itemsCount))
                .getText().toString();
    }

    /** A small PNG file, as a camera or another app would leave it. */
    static File writePng(File file) throws Exception {
        // A blank 8 by 8 bitmap is enough for a readable PNG file.
        final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void galleryHomeCountsBothAlbumsAndImportsACameraPhoto() throws Exception {
        final GalleryActivity gallery = openGallery();
        // Counts arrive after loading, so the test waits for them. The shared photo album holds
        // one photo; the shared documents hold one folder and one file.
        TestHost.waitFor(() -> text(gallery, R.id.photoSection, R.id.album2).equals("1 photo")
                && text(gallery, R.id.documentSection, R.id.album2).equals("1 folder, 1 file"));
        assertEquals("0 photos", text(gallery, R.id.photoSection, R.id.album1));
        assertEquals("0 videos", text(gallery, R.id.videoSection, R.id.album2));

        // Registers the fake media provider under the media authority, so the app's scan request
        // reaches MediaScanner.call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // With the camera feature reported, the photo action starts the capture intent checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_photo));
        final Intent camera = nextStarted(gallery);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture where the capture intent's EXTRA_OUTPUT points, as a camera would.
        writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result carries no data intent: the photo is at the output path the app chose.
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> text(gallery, R.id.photoSection, R.id.album1).equals("1 photo"));
        // Read without a wait, since the count above is reached only after the save that shows
        // this snackbar.
        assertEquals("File saved", SnackbarManager.getCurrentSnackbar().getText().toString());
    }

    /** Taps the shared album tile of a gallery section and opens the screen it starts. */
    static SharedAlbumActivity openSharedAlbum(GalleryActivity gallery, int sectionId) {
        // album2 is the shared album tile of whichever section is given.
        gallery.findViewById(sectionId).findViewById(R.id.album2).performClick();
        return Robolectric.buildActivity(SharedAlbumActivity.class, nextStarted(gallery)).setup().get();
    }

    static GridView items(Activity activity) {
        return (GridView) activity.findViewById(android.R.id.list);
    }

    /** The display names the browser lists, the up row left out. */
    @SuppressWarnings("unchecked")
    static List<String> names(Activity activity) {
        final List<String> names = new ArrayList<>();
        final GridView grid = items(activity);
        // Returns an empty list while the grid or its adapter is missing, so waitFor can poll
        // before loading ends. A null item is the up row, which is skipped; every other item must
        // be a Tree.Node of DriveItem.
        if (grid != null && grid.getAdapter() != null) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                final Object item = grid.getAdapter().getItem(i);
                if (item != null) {
                    names.add(((Tree.Node<DriveItem>) item).getData().getDisplayName());
                }
            }
        }
        return names;
    }

    static int position(Activity activity, String name) {
        // Adds one when item 0 is the null up row. With an up row and names [Reports, Rules],
        // "Rules" is at index 1 and so at grid position 2; a missing name gives -1 plus that
        // offset.
        return names(activity).indexOf(name) + (items(activity).getAdapter().getItem(0) == null ? 1 : 0);
    }

    /** Types the name into the new folder dialog of the browser's menu and taps Create. */
    static AlertDialog newFolder(Activity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        // Idles once so the dialog is showing before it is looked up, and again after Create so
        // the work the button posted runs. The dialog is returned so a caller can check whether it
        // stayed open.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Long-presses the named item, which starts the selection, and taps the contextual action. */
    static void actOn(Activity activity, String name, int actionId) {
        final GridView grid = items(activity);
        final int position = position(activity, name);
        // Calls the long-click listener directly with no view, using the position as the id as
        // well.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        final DriveBrowser browser = (DriveBrowser) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The action goes straight to the browser fragment in the container, with no action mode
        // object.
        browser.onActionItemClicked(null, new RoboMenuItem(actionId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself, then each child's subtree in order; the first match wins
        // and null means none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the user picks in the import chooser that the browser's add button opens. */
    static void pick(Activity activity, Uri uri) {
        activity.findViewById(R.id.fab).performClick();
        // Consumes the intent the add button started and answers it with RESULT_OK and the URI as
        // data.
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void sharedDocumentsNewFolderImportMoveAndDelete() throws Exception {
        final SharedAlbumActivity docs = openSharedAlbum(openGallery(), R.id.documentSection);
        TestHost.waitFor(() -> names(docs).equals(Arrays.asList("Rules")));

        newFolder(docs, "Reports");
        TestHost.waitFor(() -> names(docs).equals(Arrays.asList("Reports", "Rules")));

        final File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.pdf");
        // Only the file's name and PDF markers matter to the listing.
        FileUtils.writeStringToFile(pdf, "%PDF-1.4\n%%EOF\n", "UTF-8");
        pick(docs, Uri.fromFile(pdf));
        TestHost.waitFor(() -> names(docs).equals(Arrays.asList("Reports", "Rules", "minutes.pdf")));

        actOn(docs, "minutes.pdf", R.id.action_move);
        final AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView folders = find(chooser.getWindow().getDecorView(), ListView.class);
        // Folder 0 is the first entry of the move chooser's list. Afterwards minutes.pdf has left
        // the current folder and turns up inside Reports.
        folders.performItemClick(null, 0, 0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> names(docs).equals(Arrays.asList("Reports", "Rules")));

        // Clicking a folder row opens it. The id argument is 0 here, so only the position
        // identifies the row.
        items(docs).performItemClick(null, position(docs, "Reports"), 0);
        // Read at once, without a wait; the listing is expected to be in place when the click
        // returns.
        assertEquals(Arrays.asList("minutes.pdf"), names(docs));
        actOn(docs, "minutes.pdf", R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> names(docs).isEmpty());
        assertEquals("Deleted 1 item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedAlbumOpensAPhotoInTheViewer() throws Exception {
        final SharedAlbumActivity album = openSharedAlbum(openGallery(), R.id.photoSection);
        TestHost.waitFor(() -> names(album).equals(Arrays.asList("Kick-off.png")));

        items(album).performItemClick(null, position(album, "Kick-off.png"), 0);
        final Intent open = nextStarted(album);
        assertEquals(ImageViewerActivity.class.getName(), open.getComponent().getClassName());
        final ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
        final ViewSwitcher switcher = (ViewSwitcher) viewer.findViewById(R.id.viewSwitcher);
        // Waits until the switcher shows its second child, index 1.
        TestHost.waitFor(() -> switcher.getDisplayedChild() == 1);
    }

    @Test
    public void aFolderNeedsAName() throws Exception {
        final SharedAlbumActivity album = openSharedAlbum(openGallery(), R.id.photoSection);
        TestHost.waitFor(() -> names(album).equals(Arrays.asList("Kick-off.png")));

        // A name of two spaces must be refused: the dialog stays open, its field is in error, and
        // the list is unchanged.
        final AlertDialog dialog = newFolder(album, "  ");
        assertTrue(dialog.isShowing());
        assertTrue(((NonEmptyEditText) dialog.findViewById(R.id.name)).isInErrorState());
        assertEquals(Arrays.asList("Kick-off.png"), names(album));
    }

    @Test
    public void aMoveIntoTheFolderTheItemsAreInChangesNothing() throws Exception {
        final SharedAlbumActivity album = openSharedAlbum(openGallery(), R.id.photoSection);
        TestHost.waitFor(() -> names(album).equals(Arrays.asList("Kick-off.png")));

        actOn(album, "Kick-off.png", R.id.action_move);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 item already in this folder", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kick-off.png"), names(album));
    }

    @Test
    public void myCollectionImportsANewFolderMovesAndDeletes() throws Exception {
        final GalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.photoSection).findViewById(R.id.album1).performClick();
        final Intent open = nextStarted(gallery);
        assertEquals(MyCollectionActivity.class.getName(), open.getComponent().getClassName());
        final MyCollectionActivity photos = Robolectric.buildActivity(MyCollectionActivity.class, open).setup().get();
        // The list is checked with contains, since the collection may hold items besides the ones
        // this test adds.
        TestHost.waitFor(() -> items(photos).getAdapter() != null);

        pick(photos, Uri.fromFile(writePng(new File(RuntimeEnvironment.getApplication().getFilesDir(), "goal.png"))));
        TestHost.waitFor(() -> names(photos).contains("goal.png"));

        newFolder(photos, "Training");
        TestHost.waitFor(() -> names(photos).contains("Training"));

        actOn(photos, "goal.png", R.id.action_move);
        final AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Folder 0 of the chooser, then confirm. The wait below only checks that goal.png left the
        // top level; opening Training then finds it there.
        find(chooser.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !names(photos).contains("goal.png"));

        items(photos).performItemClick(null, position(photos, "Training"), 0);
        assertEquals(Arrays.asList("goal.png"), names(photos));
        actOn(photos, "goal.png", R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> names(photos).isEmpty());
    }

    @Test
    public void aPhotoSharedFromAnotherAppGoesToTheSharedAlbum() throws Exception {
        final GalleryActivity gallery = openGallery();
        TestHost.waitFor(() -> text(gallery, R.id.photoSection, R.id.album2).equals("1 photo"));

        final File photo = writePng(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "team.png"));
        final Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Resolved through the package manager, so the check covers which activity the manifest
        // gives this send intent.
        final ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(ChooseShareMethodActivity.class.getName(), receiver.activityInfo.name);
        // setClassName makes the intent explicit for the resolved activity, as the system would
        // start it.
        final ChooseShareMethodActivity choose = Robolectric.buildActivity(ChooseShareMethodActivity.class,
                send.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name)).setup().get();
        // Idles so the share method dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog shareBy = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 must be the "Album" choice; clicking it starts ShareItemsActivity.
        assertEquals("Album", shareBy.getListView().getAdapter().getItem(1).toString());
        shareBy.getListView().performItemClick(null, 1, 1);

        final ShareItemsActivity sharing = Robolectric.buildActivity(ShareItemsActivity.class, nextStarted(choose)).setup().get();
        TestHost.waitFor(() -> sharing.isFinishing());
        assertEquals("Created", ShadowToast.getTextOfLatestToast());

        // A fresh gallery, built without an intent, reloads the counts. The shared photo album
        // goes from 1 to 2 photos.
        final GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestHost.waitFor(() -> text(again, R.id.photoSection, R.id.album2).equals("2 photos"));
    }
}
