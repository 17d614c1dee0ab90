package com.valrenex.tokknox.media;

import org.apache.commons.lang3.StringUtils;

/**
 * Media types supported for download
 */
public class MediaType
{
	/**
	 * Instantiations are discouraged
	 */
	protected MediaType()
	{}

	public static final String FOLDER = "folder";
	public static final String DOCUMENT = "doc";
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";

    /**
     * Checks if media type is one of those recognized by the system.
     *
     * @param mediaType media type to check
     * @return {@code true} for supported media types
     */
	public static boolean recognize(String mediaType)
	{
		// The comparison is case-insensitive, and null is never recognized.
		return StringUtils.equalsIgnoreCase(mediaType, IMAGE)
                || StringUtils.equalsIgnoreCase(mediaType, AUDIO)
                || StringUtils.equalsIgnoreCase(mediaType, VIDEO)
                || StringUtils.equalsIgnoreCase(mediaType, DOCUMENT)
                || StringUtils.equalsIgnoreCase(mediaType, FOLDER);
	}
}
