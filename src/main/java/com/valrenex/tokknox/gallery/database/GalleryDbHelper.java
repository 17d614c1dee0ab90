/*
 * Defines the table and column names of the gallery database as shared string constants. It has no
 * behaviour of its own, so anything that builds queries or schemas against the gallery tables
 * reads its names from here.
 */
package com.valrenex.tokknox.gallery.database;

/**
 *
 * DatabaseHelper for the TokKnox Gallery database
 *
 *
 */

@Deprecated
public class GalleryDbHelper {

    /**
     * The two table names: albums, and the media entries they contain.
     */
    public static final String TABLE_ALBUM = "albums";
    public static final String TABLE_MEDIA = "medias";

    /**
     * COMMON
     */
    public static final String COLUMN_ID = "_id";
    /**
     * These columns belong to both the album and the media tables, so changing a value here
     * renames the column in both.
     */
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_ORG_ID = "orgId";
    public static final String COLUMN_NAME = "_name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_THUMBNAIL_URL = "thumnail_url";
    public static final String COLUMN_LOCATION = "location";

    /**
     * ALBUM only
     */
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_SHARED = "shared";

    /**
     * MEDIA ONLY
     */
    public static final String COLUMN_ALBUM = "album";
    /**
     * The media type, dimensions, remote URI, local file path and coordinates describe a single
     * media entry.
     */
    public static final String COLUMN_MEDIA_TYPE = "mediatype";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LOCAL_PATH = "local_path";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
}
