/*
 * Holds the fields of one drive entry for Gson to read and write. Only getDisplayName adds logic.
 * The folder flag has no setter and can be set only from within this package.
 */
package com.valrenex.tokknox.drive.model;

import android.net.Uri;

import org.joda.time.DateTime;

/**
 * A folder or an item (image, video, audio or doc) of a {@link Drive}; kept as JSON by Gson.
 */
public class DriveItem {

    /**
     * Folders made by DriveContent leave it null.
     */
    private String id;
    /**
     * The path segment DriveContent matches when walking folder paths, so a folder name containing
     * "/" could never be found by path.
     */
    private String name;
    private String displayName;
    private String type;
    private String format;
    private String creatorId;
    private boolean newlyAdded;
    /**
     * Only {@link DriveContent} makes folders.
     */
    boolean folder;
    private DateTime creationTime;
    private Uri uri;
    private Uri previewUri;

    /**
     * The no-argument constructor lets Gson and DriveContent create empty items.
     */
    public DriveItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: falls back to the name, then to "".
     */
    public String getDisplayName() {
        // For example, a null displayName with name "a" gives "a", and both null give "".
        return displayName != null ? displayName : (name != null ? name : "");
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public boolean isFolder() {
        return folder;
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    public void setPreviewUri(Uri previewUri) {
        this.previewUri = previewUri;
    }
}
