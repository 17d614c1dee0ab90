package com.valrenex.tokknox.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import org.apache.commons.lang3.StringUtils;

public class MimeTypeUtils
{
    /**
     * Extracts MIME main type from string value of MIME type. MIME type composed of {@code type/subtype} value
     * where main and subtype are separated with '/' character.
     * <p/>
     * String without '/' character is returned unchanged.
     *
     * @param mimetype value of MIME type
     * @return MIME main type
     */
    @NonNull
    public static String getMainType(@NonNull String mimetype)
    {
        int delimiterIndex = mimetype.indexOf('/');
        // The second condition always holds once an index is found, so any string containing '/'
        // returns the text before it. For example, "image/png" gives "image".
        return (delimiterIndex >= 0 && delimiterIndex <= mimetype.length() - 1) ? mimetype.substring(0, delimiterIndex)
                : mimetype;
    }

    /**
     * Extracts MIME subtype from string value of MIME type. MIME type composed of {@code type/subtype} value
     * where main and subtype are separated with '/' character.
     * <p/>
     * Passed string is returned unchanged if it contains no '/' character; an empty string is returned if '/'
     * is the last character.
     *
     * @param mimetype value of MIME type
     * @return MIME subtype
     */
    @NonNull
    public static String getSubType(@NonNull String mimetype)
    {
        String subtype = mimetype;
        int delimiterIndex = mimetype.indexOf('/');
        if (delimiterIndex >= 0)
        {
            // For example, "image/png" gives "png", and "image/" gives "".
            subtype = (delimiterIndex < mimetype.length() - 1) ? mimetype.substring(delimiterIndex + 1) : "";
        }
        return subtype;
    }

    /**
     * Gets extension of file pointed with Uri.
     * <p/>
     * {@linkplain ContentResolver} instance is required in order to support "content://" scheme for {@code uri}.
     *
     * @param uri file's path
     * @param cr  content resolver to be used
     * @return extracted extension or {@code null}
     */
    @Nullable
    public static String getExtension(@NonNull ContentResolver cr, @NonNull Uri uri)
    {
        String extension = null;
        String scheme = uri.getScheme();
        if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme))
        {
            String mimetype = cr.getType(uri);
            if (null != mimetype)
            {
                // Extensions for content URIs come from the resolver's MIME type, because those
                // URIs carry no file name.
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            }
        }
        else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme))
        {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // A blank extension is turned into null, so callers only need to check for null.
            if (!StringUtils.isNotBlank(extension))
            {
                extension = null;
            }
        }
        return extension;
    }
}
