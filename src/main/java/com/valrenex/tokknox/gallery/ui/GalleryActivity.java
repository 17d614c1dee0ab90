/*
 * Shows the gallery home screen, where photos, videos and, when the session has a document group
 * id, documents each get a "my collection" tile and a "shared" tile, each showing an item count
 * and a cover from the newest item. Up to four Drive objects feed these tiles. The local
 * SQLite-backed drives are mounted once in onCreate, while the shared drives are attached, started
 * and mounted or refreshed in onStart, then stopped in onStop. One DriveListener routes each
 * refresh by drive identity to a handler, which walks the drive tree with a DriveReporter and
 * updates the tiles. The options menu launches the camera or video recorder, and onActivityResult
 * passes the captured item to an ImportHelper that imports it into the media content URI root.
 */
package com.valrenex.tokknox.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.document.robospice.model.ImportHelper;
import com.valrenex.tokknox.document.robospice.model.SpiceSharedDocsDrive;
import com.valrenex.tokknox.document.sqlite.model.SqliteDocsDrive;
import com.valrenex.tokknox.document.sqlite.provider.DocsContract;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gallery.album.collection.MyCollectionActivity;
import com.valrenex.tokknox.gallery.album.shared.SharedAlbumActivity;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.Tree;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class GalleryActivity extends TokKnoxActivity {

    private static final String TAG = "GalleryActivity";

    /**
     * Bundle key under which photoPath survives recreation of the activity, so a camera result
     * that arrives after a restart can still find its output file.
     */
    private static final String STATE_KEY_PHOTO_PATH = "StateKey.PhotoPath";

    /**
     * Request codes passed to startActivityForResult and compared again in onActivityResult to
     * tell a photo capture from a video capture.
     */
    private static final int CAMERA_REQUEST = 3;

    private static final int VIDEO_REQUEST = 4;

    /**
     * Count labels and covers of the six tiles. The document ones stay null when there is no
     * document group id, and then the handlers that write them never run, because no document
     * drive is created.
     */
    private TextView myCollPhotosCount;

    private TextView myCollVideosCount;

    private TextView myCollDocsCount;

    private ImageView myCollPhotoCover;

    private ImageView myCollVideoCover;

    private ImageView myCollDocCover;

    private TextView sharedPhotosCount;

    private TextView sharedVideosCount;

    private TextView sharedDocsCount;

    private ImageView sharedPhotoCover;

    private ImageView sharedVideoCover;

    private ImageView sharedDocCover;

    /**
     * Flipped to its next child in onStart once the import helper has no request in progress.
     */
    private ViewSwitcher viewSwitcher;

    /**
     * Absolute path of the temp file the camera app is told to write into. It is set before the
     * capture intent is sent, restored from saved state, and reset to null by deleteTempFile.
     */
    private String photoPath;

    /**
     * Imports captured photos and videos into the media content URI. It receives the activity's
     * create, save, start and stop callbacks in that lifecycle order.
     */
    private ImportHelper helper;

    /**
     * One listener shared by every drive. It tells the drives apart by reference comparison with
     * the four drive fields.
     */
    private Drive.DriveListener driveListener;

    /**
     * Loader and options are built by the first cover that has a preview URI and are reused by
     * every later cover.
     */
    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    /**
     * Started in onStart and told to stop in onStop, so it runs only while the activity is
     * started.
     */
    private SpiceManager mSpiceManager = new SpiceManager(LocalTaskService.class);

    private Drive sharedMediaDrive;

    private Drive sharedDocsDrive;

    private Drive localMediaDrive;

    private Drive localDocsDrive;

    /**
     * Set to true by the first refresh result of the matching shared drive. Until then onStart
     * calls mount on that drive; afterwards it calls refresh.
     */
    private boolean sharedMediaDriveMounted;

    private boolean sharedDocsDriveMounted;

    /**
     * Builds the tiles, restores photoPath, prepares the import helper and the shared listener,
     * then creates the drives. Local drives are mounted here and keep their listener for the
     * activity's whole life, while shared drives are only constructed here and get mounted in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setUpAppBar(R.id.appBar);

        final View photoSection = setUpSection(R.id.photoSection, R.string.activity_gallery_tab_photo,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMyCollectionActivity("image");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared photo album is opened with the session's video group id and
                        // asks for shared album folders to be created locally, exactly as the
                        // video tile does.
                        startSharedAlbumActivity("image", Session.getCurrent().getVideoGroupId(), true);
                    }
                });
        // album1 is the my collection tile and album2 the shared tile, as labelled in
        // setUpSection.
        myCollPhotosCount = ((TextView) photoSection.findViewById(R.id.album1).findViewById(R.id.itemsCount));
        myCollPhotoCover = ((ImageView) photoSection.findViewById(R.id.album1).findViewById(R.id.cover));
        sharedPhotosCount = ((TextView) photoSection.findViewById(R.id.album2).findViewById(R.id.itemsCount));
        sharedPhotoCover = ((ImageView) photoSection.findViewById(R.id.album2).findViewById(R.id.cover));

        final View videoSection = setUpSection(R.id.videoSection, R.string.activity_gallery_tab_video,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startMyCollectionActivity("video");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSharedAlbumActivity("video", Session.getCurrent().getVideoGroupId(), true);
                    }
                });
        myCollVideosCount = ((TextView) videoSection.findViewById(R.id.album1).findViewById(R.id.itemsCount));
        myCollVideoCover = ((ImageView) videoSection.findViewById(R.id.album1).findViewById(R.id.cover));
        sharedVideosCount = ((TextView) videoSection.findViewById(R.id.album2).findViewById(R.id.itemsCount));
        sharedVideoCover = ((ImageView) videoSection.findViewById(R.id.album2).findViewById(R.id.cover));

        // A null or blank group id turns the whole document section off: the section view is
        // hidden and neither document drive is created. StringUtils.isNotBlank is null-safe.
        final String docsGroupId = Session.getCurrent().getDocumentGroupId();

        if (StringUtils.isNotBlank(docsGroupId)) {
            final View docSection = setUpSection(R.id.documentSection, R.string.activity_gallery_tab_document,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Null makes startMyCollectionActivity send no media type extra at
                            // all.
                            startMyCollectionActivity(null);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the media tiles, the shared document album is opened with
                            // local folder creation turned off.
                            startSharedAlbumActivity(null, docsGroupId, false);
                        }
                    });
            myCollDocsCount = ((TextView) docSection.findViewById(R.id.album1).findViewById(R.id.itemsCount));
            myCollDocCover = ((ImageView) docSection.findViewById(R.id.album1).findViewById(R.id.cover));
            sharedDocsCount = ((TextView) docSection.findViewById(R.id.album2).findViewById(R.id.itemsCount));
            sharedDocCover = ((ImageView) docSection.findViewById(R.id.album2).findViewById(R.id.cover));
        } else {
            findViewById(R.id.documentSection).setVisibility(View.GONE);
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        // A screen view is recorded only on a fresh start, so recreating the activity after a
        // configuration change does not count as a new visit.
        if (savedInstanceState == null) {
            recordScreenView("Gallery", "Gallery");
        } else {
            photoPath = savedInstanceState.getString(STATE_KEY_PHOTO_PATH);
        }

        // The helper gets the same saved state so it can restore its own pending import state. Its
        // results reach the user only through ProgressUtils success or error messages.
        helper = new ImportHelper(DocsContract.Media.getContentUri(this), this);
        helper.onCreate(savedInstanceState);
        helper.setImportResultListener(new ImportHelper.SimpleImportResultListener() {
            @Override
            public void onItemsImported(ImportHelper helper) {
                ProgressUtils.showResult(GalleryActivity.this, R.string.general_message_file_save_success);
            }

            @Override
            public void onFailedToImportItems(ImportHelper helper, SpiceException e) {
                ProgressUtils.showError(GalleryActivity.this, R.string.general_error_file_save_failure);
            }
        });

        driveListener = new Drive.DriveListener() {
            // Refresh failures are ignored, so the tile keeps whatever text and cover it showed
            // before.
            @Override
            public void onDriveFailedToRefresh(@NonNull Drive drive, Exception error) {
            }

            @Override
            public void onDriveRefreshed(@NonNull Drive drive, @NonNull DriveContent driveContent) {
                // Matching is by identity, not equals. A drive that matches none of the four
                // fields is ignored.
                if (drive == localMediaDrive) {
                    onLocalMediaDriveRefreshed(driveContent);
                } else if (drive == localDocsDrive) {
                    onLocalDocsDriveRefreshed(driveContent);
                } else if (drive == sharedMediaDrive) {
                    onSharedMediaDriveRefreshed(driveContent);
                    // The first result after mount marks the drive mounted and at once asks for
                    // another refresh. From then on, onStart refreshes the drive instead of
                    // mounting it again.
                    if (!sharedMediaDriveMounted) {
                        sharedMediaDriveMounted = true;
                        sharedMediaDrive.refresh();
                    }
                } else if (drive == sharedDocsDrive) {
                    onSharedDocsDriveRefreshed(driveContent);
                    if (!sharedDocsDriveMounted) {
                        sharedDocsDriveMounted = true;
                        sharedDocsDrive.refresh();
                    }
                }
            }
        };

        // The media drive reads the Media content URI and the documents drive the Document URI.
        // Each listener is added before mount, so any refresh the mount produces reaches it.
        localMediaDrive = new SqliteDocsDrive(getString(R.string.activity_gallery_my_collection),
                DocsContract.Media.getContentUri(this), this);
        localMediaDrive.addListener(driveListener);
        localMediaDrive.mount();

        // Built from the session's video group id. Its listener, start and mount come only in
        // onStart.
        sharedMediaDrive = new SpiceSharedDocsDrive(getString(R.string.activity_gallery_shared_album),
                Session.getCurrent().getVideoGroupId(), true);
        if (StringUtils.isNotBlank(docsGroupId)) {
            localDocsDrive = new SqliteDocsDrive(getString(R.string.activity_gallery_my_collection),
                    DocsContract.Document.getContentUri(this), this);
            localDocsDrive.addListener(driveListener);
            localDocsDrive.mount();

            sharedDocsDrive = new SpiceSharedDocsDrive(getString(R.string.activity_gallery_shared_docs),
                    docsGroupId, true);
        }
    }

    /**
     * Sets a section's title, labels its two tiles (album1 as my collection, album2 as shared
     * album) and attaches the given click listeners. The returned section is what onCreate
     * searches for the count and cover views.
     */
    private View setUpSection(int sectionId, int sectionName, View.OnClickListener myCollectionClickListener,
                              View.OnClickListener sharedClickListener) {
        View section = findViewById(sectionId);
        ((TextView) section.findViewById(R.id.title)).setText(sectionName);

        View myCollAlbum = section.findViewById(R.id.album1);
        ((TextView) myCollAlbum.findViewById(R.id.albumTitle)).setText(R.string.activity_gallery_my_collection);
        myCollAlbum.setOnClickListener(myCollectionClickListener);

        View sharedAlbum = section.findViewById(R.id.album2);
        ((TextView) sharedAlbum.findViewById(R.id.albumTitle)).setText(R.string.activity_gallery_shared_album);
        sharedAlbum.setOnClickListener(sharedClickListener);

        return section;
    }

    /**
     * Opens MyCollectionActivity. A mediaType of "image" or "video" is sent as arg_media_type, and
     * null leaves the extra out.
     */
    protected void startMyCollectionActivity(String mediaType) {
        final Intent intent = new Intent(this, MyCollectionActivity.class);
        if (mediaType != null) {
            intent.putExtra("arg_media_type", mediaType);
        }
        startActivity(intent);
    }

    protected void startSharedAlbumActivity(String mediaType, @NonNull String groupId, boolean createSharedAlbumFoldersLocally) {
        // Passes the group id and the local folder flag as extras; a null mediaType again leaves
        // arg_media_type out.
        final Intent intent = new Intent(this, SharedAlbumActivity.class)
                .putExtra("IntentKey.videoGroupId", groupId)
                .putExtra("IntentKey.createFoldersLocally", createSharedAlbumFoldersLocally);
        if (mediaType != null) {
            intent.putExtra("arg_media_type", mediaType);
        }
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoPath is written only when set. Bundle.getString returns null for the missing key on
        // restore, which matches the unset state.
        if (photoPath != null) {
            outState.putString(STATE_KEY_PHOTO_PATH, photoPath);
        }
        helper.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_gallery, menu);
        return true;
    }

    /**
     * Returning false keeps the menu from showing, so the photo and video actions appear only on a
     * device with a back or front camera.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        PackageManager packageManager = getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // True means handled. It stays true even when no temp file can be made and an error
        // message is shown instead.
        boolean superValue = true;
        final int itemId = menuItem.getItemId();
        if (R.id.action_photo == itemId) {
            // The camera writes its JPEG into a temp file in the app's attachments pictures
            // directory. A null directory means no file can be created, so only an error is shown.
            File imageDir = CacheDirectoryUtils.getAttachmentsDirectory(this, Environment.DIRECTORY_PICTURES);

            if (imageDir == null) {
                ProgressUtils.showError(this, R.string.error_msg_access_temp_dir);
            } else {
                File imageFile;
                try {
                    // createTempFile inserts a unique part between prefix and suffix, giving names
                    // such as camera<digits>.jpg, so repeated captures never overwrite one
                    // another.
                    imageFile = File.createTempFile("camera", ".jpg", imageDir);
                } catch (Exception e) {
                    e.printStackTrace();
                    ProgressUtils.showError(this, R.string.error_msg_access_temp_dir);
                    return superValue;
                }

                // Stored before the camera starts because onActivityResult reads the photo from
                // this path, not from the result intent.
                photoPath = imageFile.getAbsolutePath();
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                startActivityForResult(i, CAMERA_REQUEST);
            }
        } else if (R.id.action_video == itemId) {
            // No output location is given for video, so the recorder's result intent supplies the
            // URI.
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(i, VIDEO_REQUEST);
        } else {
            superValue = super.onOptionsItemSelected(menuItem);
        }
        return superValue;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The spice manager and the helper start before the drives fetch, and before the switcher
        // check reads the helper's request state.
        mSpiceManager.start(this);

        helper.onStart();

        // Trigger drive re-fetches
        sharedMediaDrive.addListener(driveListener);
        ((SpiceSharedDocsDrive) sharedMediaDrive).start(this);
        // The listener is re-added and the drive started on every start, matching the removal and
        // stop in onStop. Until the first refresh result has come back, mount is called again;
        // after that a plain refresh fetches current content, for example after returning from a
        // capture or an album screen.
        if (!sharedMediaDriveMounted) {
            sharedMediaDrive.mount();
        } else {
            sharedMediaDrive.refresh();
        }
        // Null when the session has no document group id.
        if (sharedDocsDrive != null) {
            sharedDocsDrive.addListener(driveListener);
            ((SpiceSharedDocsDrive) sharedDocsDrive).start(this);
            if (!sharedDocsDriveMounted) {
                sharedDocsDrive.mount();
            } else {
                sharedDocsDrive.refresh();
            }
        }

        // ViewSwitcher.showNext wraps around, so the displayed-child check keeps a later start
        // from flipping back to the first child.
        if (!helper.isRequestInProgress() && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    protected void onStop() {
        // Teardown runs in reverse of onStart: drives are stopped and detached first, then the
        // helper and spice manager, and the base class last.
        if (sharedDocsDrive != null) {
            ((SpiceSharedDocsDrive) sharedDocsDrive).stop();
            sharedDocsDrive.removeListener(driveListener);
        }
        ((SpiceSharedDocsDrive) sharedMediaDrive).stop();
        sharedMediaDrive.removeListener(driveListener);

        helper.onStop();
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CAMERA_REQUEST == requestCode) {
            // With RESULT_OK the photo is already in the file at photoPath, which is wrapped in a
            // one-item list and imported into the root folder "/". Any other result, such as a
            // cancelled capture, deletes the temp file.
            if (Activity.RESULT_OK == resultCode) {
                // File has been created
                List<Uri> items = new ArrayList<Uri>(1);
                items.add(Uri.fromFile(new File(photoPath)));

                // Import the photo
                helper.importItems("/", items);
            } else {
                deleteTempFile();
            }
        } else if (VIDEO_REQUEST == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The recorder returns its own URI in the result intent. A null URI is reported as
                // an unknown video format and nothing is imported. A cancelled recording needs no
                // cleanup, because no file was created in advance.
                Uri videoUri = data.getData();

                if (videoUri == null) {
                    ProgressUtils.showError(this, R.string.activity_gallery_unknown_video_format);
                } else {
                    List<Uri> items = new ArrayList<Uri>(1);
                    items.add(videoUri);
                    // Import the video
                    helper.importItems("/", items);
                }
            }
        } else {
            // Any other request code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes the camera temp file and clears its path. A failed delete is only logged, and
     * photoPath becomes null either way, so a second call just logs that nothing needs cleaning.
     */
    private void deleteTempFile() {
        if (photoPath != null) {
            if (new File(photoPath).delete()) {
                TokKnoxLog.i(TAG, "Temporary file %s successfully remvoed.", photoPath);
            } else {
                TokKnoxLog.e(TAG, "Failed to remove temporary file at %s!", photoPath);
            }
        } else {
            TokKnoxLog.i(TAG, "Temporary file not found. No need to clean up.");
        }
        photoPath = null;
    }

    /**
     * Counts images and videos in the local media drive and sets the my collection photo and video
     * tiles. The reporter walks the "/image" and "/video" folders breadth first when they exist,
     * then visits each direct child of the root, so media sitting directly at the root are counted
     * too. An empty root leaves both counts at 0 and shows default covers.
     */
    private void onLocalMediaDriveRefreshed(@NonNull DriveContent driveContent) {
        Tree.Node<DriveItem> rootDir = driveContent.getRoot();

        int numImages = 0;
        int numVideos = 0;
        DriveItem latestImage = null;
        DriveItem latestVideo = null;


        if (rootDir.hasChildren()) {
            List<Tree.Node<DriveItem>> children = rootDir.getChildren();
            DriveReporter reporter = new DriveReporter();
            Tree.Node<DriveItem> node = driveContent.findFolder("/image");
            if (node != null) {
                driveContent.breadthFirstTraversal(reporter, node);
            }
            node = driveContent.findFolder("/video");
            if (node != null) {
                driveContent.breadthFirstTraversal(reporter, node);
            }
            for (Tree.Node<DriveItem> child : children) {
                reporter.onNodeVisited(driveContent, child);
            }

            // Retrieve media counts from the reporter.
            numImages = reporter.getImagesCount();
            numVideos = reporter.getVideosCount();
            latestImage = reporter.getLatestImage();
            latestVideo = reporter.getLatestVideo();
        }

        // getQuantityString picks the plural form by count and formats that same count into it: 1
        // gives the singular form, 5 the plural.
        myCollPhotosCount.setText(getResources().getQuantityString(R.plurals.numberOfPhotos, numImages, numImages));
        myCollVideosCount.setText(getResources().getQuantityString(R.plurals.numberOfVideos, numVideos, numVideos));

        // The cover falls back to the default thumbnail when there is no latest item or it has no
        // preview URI. Otherwise the loader shows the default while loading and the missing-item
        // thumbnail if loading fails.
        if (latestImage != null) {
            Uri previewUri = latestImage.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                // Built once: disk caching on, integer in-sample scaling so smaller bitmaps are
                // decoded, EXIF orientation applied, and a 1000 ms fade-in.
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), myCollPhotoCover, displayOptions);
            } else {
                myCollPhotoCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            myCollPhotoCover.setImageResource(R.drawable.album_default_thumbnail);
        }
        if (latestVideo != null) {
            Uri previewUri = latestVideo.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), myCollVideoCover, displayOptions);
            } else {
                myCollVideoCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            myCollVideoCover.setImageResource(R.drawable.album_default_thumbnail);
        }

    }

    /**
     * Counts files and folders over a full breadth-first traversal of the local documents drive.
     * Images and videos found there also count as files, and the cover comes from the newest item
     * of any type.
     */
    private void onLocalDocsDriveRefreshed(@NonNull DriveContent driveContent) {
        Tree.Node<DriveItem> rootDir = driveContent.getRoot();

        int numFiles = 0;
        int numFolders = 0;
        DriveItem latestItem = null;

        // With no children under the root, both counts stay 0 and the default cover is shown.
        if (rootDir.hasChildren()) {
            DriveReporter reporter = new DriveReporter();
            driveContent.breadthFirstTraversal(reporter);

            // Retrieve document counts from the reporter.
            numFiles = reporter.getFilesCount() + reporter.getImagesCount() + reporter.getVideosCount();
            numFolders = reporter.getFoldersCount() - 1;
            // The newest of the latest file, latest image and latest video wins. A candidate
            // replaces the current pick only when nothing is picked yet or it is strictly newer,
            // so on equal times the earlier pick stays, in the order file, image, video. Example:
            // a file at 10:00, an image at 11:00 and a video at 9:00 give the image.
            latestItem = reporter.getLatestFile();
            DriveItem item = reporter.getLatestImage();
            if (latestItem == null || (item != null && item.getCreationTime().isAfter(latestItem.getCreationTime()))) {
                latestItem = item;
            }
            item = reporter.getLatestVideo();
            if (latestItem == null || (item != null && item.getCreationTime().isAfter(latestItem.getCreationTime()))) {
                latestItem = item;
            }
        }

        // Label text is the folder phrase and the file phrase joined by a comma, each built from
        // its own plural resource and count.
        myCollDocsCount.setText(getResources().getQuantityString(R.plurals.numberOfFolders, numFolders, numFolders) + ", " +
                getResources().getQuantityString(R.plurals.numberOfFiles, numFiles, numFiles));

        if (latestItem != null) {
            Uri previewUri = latestItem.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), myCollDocCover, displayOptions);
            } else {
                myCollDocCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            myCollDocCover.setImageResource(R.drawable.album_default_thumbnail);
        }

    }

    /**
     * Works like the local media handler but over a full traversal of the shared drive, so every
     * image and video at any depth is counted.
     */
    private void onSharedMediaDriveRefreshed(@NonNull DriveContent driveContent) {
        Tree.Node<DriveItem> rootDir = driveContent.getRoot();

        int numImages = 0;
        int numVideos = 0;
        DriveItem latestImage = null;
        DriveItem latestVideo = null;

        // An empty root leaves both counts at 0 and both covers at the default thumbnail.
        if (rootDir.hasChildren()) {
            DriveReporter reporter = new DriveReporter();
            driveContent.breadthFirstTraversal(reporter);

            // Retrieve media counts from the reporter.
            numImages = reporter.getImagesCount();
            numVideos = reporter.getVideosCount();
            latestImage = reporter.getLatestImage();
            latestVideo = reporter.getLatestVideo();
        }

        sharedPhotosCount.setText(getResources().getQuantityString(R.plurals.numberOfPhotos, numImages, numImages));
        sharedVideosCount.setText(getResources().getQuantityString(R.plurals.numberOfVideos, numVideos, numVideos));

        if (latestImage != null) {
            Uri previewUri = latestImage.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), sharedPhotoCover, displayOptions);
            } else {
                sharedPhotoCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            sharedPhotoCover.setImageResource(R.drawable.album_default_thumbnail);
        }
        if (latestVideo != null) {
            Uri previewUri = latestVideo.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), sharedVideoCover, displayOptions);
            } else {
                sharedVideoCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            sharedVideoCover.setImageResource(R.drawable.album_default_thumbnail);
        }

    }

    /**
     * Same steps as onLocalDocsDriveRefreshed, applied to the shared documents drive: images and
     * videos count as files, one is taken off the folder total, and the cover is the newest of the
     * three latest items.
     */
    private void onSharedDocsDriveRefreshed(@NonNull DriveContent driveContent) {
        Tree.Node<DriveItem> rootDir = driveContent.getRoot();

        int numFiles = 0;
        int numFolders = 0;
        DriveItem latestItem = null;

        if (rootDir.hasChildren()) {
            DriveReporter reporter = new DriveReporter();
            driveContent.breadthFirstTraversal(reporter);

            // Retrieve document counts from the reporter.
            numFiles = reporter.getFilesCount() + reporter.getImagesCount() + reporter.getVideosCount();
            // Example: 1 folder reported shows 0 folders; 0 reported would show -1.
            numFolders = reporter.getFoldersCount() - 1;
            latestItem = reporter.getLatestFile();
            DriveItem item = reporter.getLatestImage();
            if (latestItem == null || (item != null && item.getCreationTime().isAfter(latestItem.getCreationTime()))) {
                latestItem = item;
            }
            item = reporter.getLatestVideo();
            if (latestItem == null || (item != null && item.getCreationTime().isAfter(latestItem.getCreationTime()))) {
                latestItem = item;
            }
        }

        sharedDocsCount.setText(getResources().getQuantityString(R.plurals.numberOfFolders, numFolders, numFolders) + ", " +
                getResources().getQuantityString(R.plurals.numberOfFiles, numFiles, numFiles));

        if (latestItem != null) {
            Uri previewUri = latestItem.getPreviewUri();
            if (previewUri != null) {
                if (imageLoader == null) {
                    imageLoader = ThumbnailUtils.getImageLoader(this);
                }
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.album_default_thumbnail)
                            .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build();
                }
                imageLoader.displayImage(previewUri.toString(), sharedDocCover, displayOptions);
            } else {
                sharedDocCover.setImageResource(R.drawable.album_default_thumbnail);
            }
        } else {
            sharedDocCover.setImageResource(R.drawable.album_default_thumbnail);
        }

    }

    /**
     * Traversal callback that counts folders and sorts every other item into image, video or plain
     * file, keeping the newest item of each group. A new instance is made for each refresh because
     * its counts only grow.
     */
    private static class DriveReporter implements Tree.OnNodeTraversalListener<DriveItem> {

        private int imagesCount;

        private DriveItem latestImage;

        /**
         * Creation time of latestImage, kept so each later item is compared against it directly;
         * the video and file pairs below work the same way.
         */
        private DateTime latestImageTime;

        private int videosCount;

        private DriveItem latestVideo;

        private DateTime latestVideoTime;

        private int filesCount;

        private DriveItem latestFile;

        private DateTime latestFileTime;

        /**
         * Counts every folder node visited, at any depth, including any starting node the
         * traversal hands in.
         */
        private int foldersCount;

        public int getImagesCount() {
            return imagesCount;
        }

        public DriveItem getLatestImage() {
            return latestImage;
        }

        public int getVideosCount() {
            return videosCount;
        }

        public DriveItem getLatestVideo() {
            return latestVideo;
        }

        public int getFilesCount() {
            return filesCount;
        }

        public DriveItem getLatestFile() {
            return latestFile;
        }

        public int getFoldersCount() {
            return foldersCount;
        }

        @Override
        public void onNodeVisited(Tree<DriveItem> tree, final Tree.Node<DriveItem> node) {
            DriveItem item = node.getData();
            if (item.isFolder()) {
                foldersCount++;
            } else {
                String type = item.getType();
                if (StringUtils.equalsIgnoreCase(type, "image")) {
                    imagesCount++;
                    DateTime itemTime = item.getCreationTime();
                    if (latestImage == null || itemTime.isAfter(latestImageTime)) {
                        latestImage = item;
                        latestImageTime = itemTime;
                    }
                } else if (StringUtils.equalsIgnoreCase(type, "video")) {
                    videosCount++;
                    DateTime itemTime = item.getCreationTime();
                    if (latestVideo == null || itemTime.isAfter(latestVideoTime)) {
                        latestVideo = item;
                        latestVideoTime = itemTime;
                    }
                } else {
                    filesCount++;
                    DateTime itemTime = item.getCreationTime();
                    if (latestFile == null || itemTime.isAfter(latestFileTime)) {
                        latestFile = item;
                        latestFileTime = itemTime;
                    }
                }
            }
        }
    }
}
