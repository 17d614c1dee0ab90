/*
 * Serves files from the app's private files directory by name, read-only, through content URIs.
 * The first onCreate builds the static Authority that getAuthority hands out. openFile maps the
 * URI's last path segment to a file in that directory. getType guesses the MIME type from the file
 * extension, query returns nothing, and every write operation throws.
 */
package com.valrenex.tokknox.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.model.Authority;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only access to the files the app keeps in its private files directory, at
 * content://&lt;root authority&gt;.files/&lt;file name&gt;.
 */
public class FileContentProvider extends ContentProvider {

    /**
     * Created by the first provider instance; null until the provider has been created.
     */
    private static Authority AUTHORITY;

    /**
     * Returns null if called before any instance of the provider has run onCreate.
     */
    public static Authority getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        // The static is set by the first instance only; later instances keep that same Authority.
        if (AUTHORITY == null) {
            AUTHORITY = new Authority(getContext(), "files");
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the final segment is used: a URI ending in notes.txt opens filesDir/notes.txt. A
        // segment containing a slash, or equal to "..", is refused with FileNotFoundException.
        final String name = uri.getLastPathSegment();
        // Only a plain file name directly under the files directory is served.
        if (name == null || name.contains("/") || "..".equals(name)) {
            throw new FileNotFoundException("No file at " + uri);
        }
        // Always opened read-only whatever mode the caller passes. ParcelFileDescriptor.open
        // throws FileNotFoundException when no such file exists.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), name),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Example: a URI ending in photo.jpg gives extension jpg and the type image/jpeg. An
        // unknown extension yields null from the map.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries aren't supported and return no cursor at all.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Files are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Files are read-only");
    }
}
