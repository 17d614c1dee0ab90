/*
 * Holds the metadata key naming the content provider authority.
 */
package com.valrenex.tokknox;

public final class MetadataKeys
{
    public static final String CONTENT_PROVIDER_AUTHORITY = "com.valrenex.tokknox.metadata.ContentProviderAuthority";

    private MetadataKeys() {}
}
