/*
 * Holds shared constants: media type names, argument keys, storage folder names, a preference key,
 * image-loader thread and cache sizes, a debug flag and a date pattern.
 */
package com.valrenex.tokknox.media;

public class Configs {
    // video type
    public static final String VIDEOTYPE = "video";
    // image type
    public static final String IMAGETYPE = "image";
    // arguments
    public static final String ARG_POSITION_GRID = "arg_position_grid";
    public static final String ARG_POSITION = "arg_position";
    public static final String ARG_MEDIA_TYPE = "arg_media_type";
    /**
     * The key string is arg_url, not arg_ids. Any code that reads the value by its literal must
     * use arg_url.
     */
    public static final String ARG_IDS = "arg_url";
    public static final String ARG_LATITUDE = "arg_latitude";
    public static final String ARG_LONGITUDE = "arg_longitude";
    public static final String ARG_ADDRESS = "arg_address";
    // dir
    public static final String DIRECTORY = "First Touch/media/";
    public static final String DIR_THUMBNAIL = "First Touch/media/.thumbnails";
    public static final String PREFS_CHANGE = "prefs_change";
    // Symbol
    public static final String SPECIAL_SYMBOL = "-";
    // ImageLoader options
    public static final int IMAGE_LOADER_THREAD_POOL_SIZE = 3;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes (50 MiB). The memory cache below is 2 MiB.
     */
    public static final int IMAGE_LOADER_DISC_CACHE_SIZE = 50 * 1024 * 1024;
    public static final int IMAGE_LOADER_MEMORY_CACHE_SIZE = 2 * 1024 * 1024;
    // Debug
    public static final boolean DEBUG = true;
    // Date format
    public static final String DATE_FORMAT = "MM/dd/yyyy";
}
