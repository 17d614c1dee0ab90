package com.valrenex.tokknox.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.media.ThumbnailDownloader;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Thumbnail utilities.
 * Uses Universal Image Loader under the hood
 */
public class ThumbnailUtils {

    /**
     * Passed to TokKnoxLog, so the cache-removal messages appear only when this tag is loggable at
     * the level used.
     */
    private static final String TAG = "ThumbnailUtils";

    /**
     * Shared loader, created on the first getImageLoader call, and option sets, created with the
     * class, so the option getters work before any loader call.
     */
    private static ImageLoader              imageLoader;
    /**
     * Used for any displayImage call without options through defaultDisplayImageOptions; it shows
     * the loading drawable while fetching and fades the image in over 1000 ms.
     */
    private static DisplayImageOptions      defaultOptions;
    /**
     * Avatars get no loading placeholder but clear the view before loading, so an earlier image is
     * not left showing; on failure the large default avatar appears.
     */
    private static DisplayImageOptions      groupAvatarOptions;
    /**
     * Holds the same instance as groupAvatarOptions, assigned in the static block.
     */
    private static DisplayImageOptions      userAvatarOptions;
    /**
     * Like the defaults, but a failed load shows the default organization logo instead of the
     * missing-thumbnail drawable.
     */
    private static DisplayImageOptions      orgIconOptions;

    static {
        // Create default options which will be used for every displayImage(...) call
        defaultOptions  = new DisplayImageOptions.Builder()
                                                 .showImageOnLoading(R.drawable.album_item_thumbnail_loading)
                                                 .showImageOnFail(R.drawable.album_item_thumbnail_missing)
                                                 .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                 .displayer(new FadeInBitmapDisplayer(1000))
                                                 .cacheOnDisk(true)
                                                 .considerExifParams(true)
                                                 .build();

        // Create options for group/user icons
        groupAvatarOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_user_avatar_large)
                                                              .resetViewBeforeLoading(true)
                                                              .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                              .displayer(new FadeInBitmapDisplayer(750))
                                                              .cacheOnDisk(true)
                                                              .considerExifParams(true)
                                                              .build();

        // Users and groups share one options object, so getAvatarOptions copies the group settings
        // too.
        userAvatarOptions = groupAvatarOptions;

        // Create options for organization icons
        orgIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.album_item_thumbnail_loading)
                                                          .showImageOnFail(R.drawable.default_org_logo)
                                                          .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                          .displayer(new FadeInBitmapDisplayer(1000))
                                                          .cacheOnDisk(true)
                                                          .considerExifParams(true)
                                                          .build();
    }

    /**
     * Returns the shared loader and initializes it on the first call. Later calls ignore context,
     * so the cache directory and downloader are tied to the first caller's context.
     */
    public static ImageLoader getImageLoader(@NonNull Context context) {
        // The null check keeps init from running more than once on the library's singleton. The
        // pool priority set below works out to Thread.MIN_PRIORITY + 3 = 4, one below normal.
        if(imageLoader==null) {

            // Get an instance of ImageLoader
            imageLoader = ImageLoader.getInstance();

            // Get the directory to hold the cache
            File cacheDir = CacheDirectoryUtils.getThumbnailsCacheDirectory(context);
            // Falls back to the app's internal cache directory when no thumbnails directory is
            // returned, so the disk cache always gets a directory.
            if(cacheDir==null) {
                cacheDir = context.getCacheDir();
            }

            // Get the configuration to be passed to the ImageLoader
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                                                                          .threadPoolSize(3)
                                                                          .threadPriority(Thread.MIN_PRIORITY + 3)
                                                                          .diskCache(new UnlimitedDiskCache(cacheDir, null, new FileNameGenerator(){
                                                                                            @Override
                                                                                            public String generate(String imageUri) {

                                                                                                // App URIs are cached under their last path segment, others under their hash code
                                                                                                return imageUri.startsWith("tokknox://") ? imageUri.substring(imageUri.lastIndexOf('/')+1)
                                                                                                                                         : String.valueOf(imageUri.hashCode());

                                                                                            }
                                                                          }))
                                                                          .tasksProcessingOrder(QueueProcessingType.FIFO)
                                                                          .imageDownloader(new ThumbnailDownloader(context))
                                                                          .defaultDisplayImageOptions(defaultOptions)
                                                                          .build();
            // Initialize the image loader with the obtained configuration
            imageLoader.init(config);

        }

        // Callers also reach the disk cache through this instance for lookups and removals.
        return imageLoader;
    }

    /**
     * Load a user's avatar
     * @param userId User's ID
     */
    public static void loadUserAvatar(@NonNull Context context, @NonNull String userId, @NonNull ImageView imageView) {

        // StringUtils.isBlank rejects null, empty and whitespace-only IDs such as " " before any
        // URI is built.
        if(StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("Must supply the ID of the user");
        }

        // Asynchronously load the user icon
        String iconUri = "tokknox://user/" + userId;
        // displayImage returns at once; the image is fetched and decoded on the loader's threads
        // and set into the view later.
        getImageLoader(context).displayImage(iconUri, imageView, userAvatarOptions);

    }

    /**
     * Uses the same URI and options as the overload above; the listener receives the loader's
     * callbacks for this request.
     */
    public static void loadUserAvatar(@NonNull Context context, @NonNull String userId, @NonNull ImageView imageView, @NonNull ImageLoadingListener listener) {

        // Asynchronously load the user icon
        String iconUri = "tokknox://user/" + userId;
        getImageLoader(context).displayImage(iconUri, imageView, userAvatarOptions, listener);

    }

    /**
     * Removes the cached avatar of the specified user
     * @param context The application context
     * @param userId The user id
     */
    public static void removeUserAvatarCache(@NonNull Context context, @NonNull String userId) {

        if(StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("Must supply the ID of the user");
        }

        // Must match the URI built by loadUserAvatar exactly, since the disk cache derives the
        // file name from it.
        String                  iconUri = "tokknox://user/" + userId;
        DiskCache diskCache = getImageLoader(context).getDiskCache();

        // remove reports whether the cached file was deleted; a false result is only logged, and
        // the caller gets no signal.
        if(diskCache.remove(iconUri)) {
            TokKnoxLog.i(TAG, "Cached avatar of user with ID %s deleted.", userId);
        } else {
            TokKnoxLog.w(TAG, "Failed to delete cached avatar of user with ID %s!", userId);
        }

    }

    /**
     * Returns the reference to cached avatar or null if not found
     * @param userId The user id
     * @return A File instance or null
     */
    public static File getCachedUserAvatar(@NonNull Context context, @NonNull String userId) {

        // Looks up the same URI that loadUserAvatar loads, so user "42" resolves to the file named
        // "42" in the cache directory.
        String                  iconUri = "tokknox://user/" + userId;
        DiskCache diskCache = getImageLoader(context).getDiskCache();

       return diskCache.get(iconUri);
    }

    /**
     * Load a group's icon
     * @param groupId Group's ID
     */
    public static void loadGroupAvatar(@NonNull Context context, @NonNull String groupId, @NonNull ImageView imageView) {

        if(StringUtils.isBlank(groupId)) {
            throw new IllegalArgumentException("Must supply the ID of the group");
        }

        // Asynchronously load the group icon
        String iconUri = "tokknox://group/" + groupId;
        // Group icons use groupAvatarOptions, the same object userAvatarOptions points to, so
        // group and user images behave alike.
        getImageLoader(context).displayImage(iconUri, imageView, groupAvatarOptions);

    }

    /**
     * Uses the same URI and options as loadGroupAvatar above, with the listener told of each
     * loading stage.
     */
    public static void loadGroupAvatar(@NonNull Context context, @NonNull String groupId, @NonNull ImageView imageView, @NonNull ImageLoadingListener listener) {

        // Asynchronously load the group icon
        String iconUri = "tokknox://group/" + groupId;
        getImageLoader(context).displayImage(iconUri, imageView, groupAvatarOptions, listener);

    }

    /**
     * Removes the cached avatar of the specified group
     * @param context The application context
     * @param groupId The group id
     */
    public static void removeGroupAvatarCache(@NonNull Context context, @NonNull String groupId) {

        if(StringUtils.isBlank(groupId)) {
            throw new IllegalArgumentException("Must supply the ID of the group");
        }

        // Built exactly as in loadGroupAvatar so that the removal targets the file the load
        // created.
        String                  iconUri = "tokknox://group/" + groupId;
        DiskCache diskCache = getImageLoader(context).getDiskCache();

        if(diskCache.remove(iconUri)) {
            TokKnoxLog.i(TAG, "Cached avatar of group with ID %s deleted.", groupId);
        } else {
            TokKnoxLog.w(TAG, "Failed to delete cached avatar of group with ID %s!", groupId);
        }

    }

    /**
     * Returns the reference to cached avatar or null if not found
     * @param groupId The group id
     * @return A File instance or null
     */
    public static File getCachedGroupAvatar(@NonNull Context context, @NonNull String groupId) {

        // Mirrors getCachedUserAvatar, with the group URI prefix.
        String                  iconUri = "tokknox://group/" + groupId;
        DiskCache diskCache = getImageLoader(context).getDiskCache();

        return diskCache.get(iconUri);
    }
    /**
     * Load the icon of the specified organization.
     * @param orgId The organization id
     * @param imageView The ImageView control to display the icon
     */
    public static void loadOrgIcon(@NonNull Context context, @NonNull String orgId, @NonNull ImageView imageView) {

        if(StringUtils.isBlank(orgId)) {
            throw new IllegalArgumentException("Must supply the ID of the organization");
        }

        // Asynchronously load the organization icon
        String iconUri = "tokknox://org/" + orgId;
        // Organization icons show the loading drawable while fetching and the default organization
        // logo if loading fails.
        getImageLoader(context).displayImage(iconUri, imageView, orgIconOptions);

    }

    /**
     * Removes the cached icon of the specified organization
     * @param context The application context
     * @param orgId The organization id
     */
    public static void removeOrgIconCache(@NonNull Context context, @NonNull String orgId) {

        if(StringUtils.isBlank(orgId)) {
            throw new IllegalArgumentException("Must supply the ID of the organization");
        }

        // Uses the same URI as loadOrgIcon, so the removal hits the file that load cached.
        String                  iconUri = "tokknox://org/" + orgId;
        DiskCache diskCache = getImageLoader(context).getDiskCache();

        if(diskCache.remove(iconUri)) {
            TokKnoxLog.i(TAG, "Cached icon of organization with ID %s deleted.", orgId);
        } else {
            TokKnoxLog.w(TAG, "Failed to delete cached icon of organization with ID %s!", orgId);
        }

    }

    /**
     * With no options given, the loader applies defaultOptions from its configuration.
     */
    public static void loadPreview(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView) {

        if (StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("Must supply the name of the file");
        }

        getImageLoader(context).displayImage("tokknox://thumbnail/" + filename, imageView);

    }

    /**
     * The given options replace the defaults for this call only; getDefaultOptions gives a builder
     * to start from.
     */
    public static void loadPreview(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull DisplayImageOptions options) {

        if (StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("Must supply the name of the file");
        }

        getImageLoader(context).displayImage("tokknox://thumbnail/" + filename, imageView, options);

    }

    /**
     * Default options, plus a listener for the loading callbacks.
     */
    public static void loadPreview(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull ImageLoadingListener listener) {

        if (StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("Must supply the name of the file");
        }

        getImageLoader(context).displayImage("tokknox://thumbnail/" + filename, imageView, listener);

    }

    /**
     * Combines caller options with a listener; the URI and cache name are as in the first
     * overload.
     */
    public static void loadPreview(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull DisplayImageOptions options, @NonNull ImageLoadingListener listener) {

        if (StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("Must supply the name of the file");
        }

        getImageLoader(context).displayImage("tokknox://thumbnail/" + filename, imageView, options, listener);

    }

    public static void loadLocalImage(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView) {

        // StringUtils.startsWith returns false for null, so null and relative paths such as
        // "img/a.jpg" are both rejected.
        if(!StringUtils.startsWith(filename, "/")) {
            throw new IllegalArgumentException("filename must represent the absolute path to a local file");
        }

        getImageLoader(context).displayImage("file://"+filename, imageView);

    }

    /**
     * Same path check and URI; the given options replace the defaults.
     */
    public static void loadLocalImage(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull DisplayImageOptions options) {

        if(!StringUtils.startsWith(filename, "/")) {
            throw new IllegalArgumentException("filename must represent the absolute path to a local file");
        }

        getImageLoader(context).displayImage("file://"+filename, imageView, options);

    }

    public static void loadLocalImage(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull ImageLoadingListener listener) {

        if(!StringUtils.startsWith(filename, "/")) {
            throw new IllegalArgumentException("filename must represent the absolute path to a local file");
        }

        getImageLoader(context).displayImage("file://"+filename, imageView, listener);

    }

    public static void loadLocalImage(@NonNull Context context, @NonNull String filename, @NonNull ImageView imageView, @NonNull DisplayImageOptions options, @NonNull ImageLoadingListener listener) {

        if(!StringUtils.startsWith(filename, "/")) {
            throw new IllegalArgumentException("filename must represent the absolute path to a local file");
        }

        getImageLoader(context).displayImage("file://"+filename, imageView, options, listener);

    }

    /**
     * Returns a new builder copied from the shared options, so a caller can adjust and build its
     * own set without changing the options other calls use.
     */
    public static DisplayImageOptions.Builder getDefaultOptions() {
        return new DisplayImageOptions.Builder().cloneFrom(defaultOptions);
    }

    /**
     * Copy of the organization options, with the loading drawable and logo fallback.
     */
    public static DisplayImageOptions.Builder getOrgIconOptions() {
        return new DisplayImageOptions.Builder().cloneFrom(orgIconOptions);
    }

    /**
     * Copies userAvatarOptions, which are also the group avatar options.
     */
    public static DisplayImageOptions.Builder getAvatarOptions() {
        return new DisplayImageOptions.Builder().cloneFrom(userAvatarOptions);
    }

}
